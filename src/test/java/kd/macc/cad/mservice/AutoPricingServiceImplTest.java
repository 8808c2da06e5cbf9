/*
 * Runs the automatic pricing service on the example data and checks the bills it leaves per
 * material: an unchanged key keeps its bill, a changed one gets a new bill while the old one
 * expires, an auxiliary property makes a key of its own, new keys start at the default effect date
 * and a refused run writes no bill.
 */
package kd.macc.cad.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.store.Store;

class AutoPricingServiceImplTest {
    private final AutoPricingServiceImpl service = new AutoPricingServiceImpl();

    @BeforeEach
    void fill() throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
    }

    private static DynamicObject bill(String entity, QFilter filter) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter});
        assertEquals(1, bills.length);
        return bills[0];
    }

    private static QFilter effective(long material) {
        // A bill is in force while its expiry date lies in the future.
        return new QFilter("material", "=", material).and("expdate", ">", new Date());
    }

    @Test
    void purchasePricesKeepUnchangedBillsAndReplaceChangedOnes() {
        Map<String, Object> result = service.execute("cad_purprices", List.of(1L), List.of(), 1L, 10L);

        assertEquals(Boolean.TRUE, result.get("status"));
        // The first run counts two bills; the same run repeated at the end counts none, since
        // nothing changed in between.
        assertEquals(2, result.get("count"));
        assertEquals("PP-OLD-1", bill("cad_purprices", effective(201)).getString("billno"));
        DynamicObject bolt = bill("cad_purprices", effective(202));
        // compareTo ignores scale, so 8.4 matches 8.40.
        assertEquals(0, new BigDecimal("8.4").compareTo(bolt.getBigDecimal("amount")));
        assertEquals(2, bolt.getDynamicObjectCollection("entryentity").size());
        assertTrue(bolt.getDate("effectdate").after(new Date(0)));
        // The replaced bill expires no later than now plus one millisecond.
        assertTrue(bill("cad_purprices", new QFilter("billno", "=", "PP-OLD-2")).getDate("expdate").before(new Date(System.currentTimeMillis() + 1)));
        assertTrue(bolt.getLong("keycolid") > 0);

        assertEquals(0, service.execute("cad_purprices", List.of(1L), List.of(), 1L, 10L).get("count"));
    }

    @Test
    void unchangedBillsWithAnAuxiliaryPropertyStayOpen() {
        // A matching price source and open bill for material 201 with auxiliary property 9; the
        // bill's amount of 10.5 is its two entry prices, 10 plus 0.5.
        Store.fill("{\"cad_pricesource\": [{\"pricerule\": 601, \"material\": 201, \"auxpty\": 9, \"supplier\": 301, \"quotaratio\": 100, \"unitprice\": 10}],"
                + " \"cad_purprices\": [{\"billno\": \"PP-AUX-9\", \"billstatus\": \"C\", \"costtype\": 10, \"pricerule\": 601, \"material\": 201, \"auxpty\": 9,"
                + " \"amount\": 10.5, \"effectdate\": \"2024-01-01\", \"expdate\": \"2999-12-31\", \"entryentity\": [{\"element\": 773126985240072192, \"subelement\": 501, \"price\": 10},"
                + " {\"element\": 402, \"subelement\": 502, \"price\": 0.5, \"rate\": 5}], \"pursupentry\": [{\"supplier\": 301, \"quotaratio\": 100, \"unitprice\": 10}]}]}");

        assertEquals(2, service.execute("cad_purprices", List.of(1L), List.of(), 1L, 10L).get("count"));
        // Both bills of material 201 stay open, told apart only by auxpty.
        assertEquals("PP-AUX-9", bill("cad_purprices", effective(201).and("auxpty", "=", 9L)).getString("billno"));
        assertEquals("PP-OLD-1", bill("cad_purprices", effective(201).and("auxpty", "=", 0L)).getString("billno"));
    }

    @Test
    void newKeysStartFromTheDefaultEffectDate() {
        service.execute("cad_outsourceprice", List.of(1L), List.of(), 1L, 10L);
        service.execute("cad_resourceout", List.of(1L), List.of(), 1L, 10L);

        DynamicObject out = bill("cad_outsourceprice", effective(204));
        assertEquals(0, new BigDecimal(30).compareTo(out.getBigDecimal("price")));
        // A new key's bill starts before 1970, unlike the replacement bill above, which starts
        // after it.
        assertTrue(out.getDate("effectdate").before(new Date(0)));
        DynamicObject res = bill("cad_resourceout", effective(204));
        assertEquals(0, new BigDecimal(15).compareTo(res.getBigDecimal("amount")));
        assertEquals(0, res.getBigDecimal("qty").signum());
    }

    @Test
    void busyOrgIsRefusedAndNothingIsWritten() {
        // Org 1 listed twice is refused as busy, and the error names the org.
        Map<String, Object> result = service.execute("cad_purprices", List.of(1L, 1L), List.of(), 1L, 10L);

        assertEquals(Boolean.FALSE, result.get("status"));
        assertTrue(result.get("errMsg").toString().contains("Org East"));
        assertEquals(3, Store.find("cad_purprices").size());
    }

    @Test
    void unknownEntityIsRefusedAndEarlierBillsStay() {
        service.execute("cad_purprices", List.of(1L), List.of(), 1L, 10L);
        Map<String, Object> result = service.execute("cad_standardcost", List.of(1L), List.of(), 1L, 10L);

        assertFalse((Boolean) result.get("status"));
        // The 3 example bills plus the 2 from the first run stay after the refused run.
        assertEquals(5, Store.find("cad_purprices").size());
    }
}
