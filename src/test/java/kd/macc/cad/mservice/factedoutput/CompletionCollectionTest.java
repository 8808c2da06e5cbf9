/*
 * Drives completion collection, which writes cad_factnedoutputbill rows from receipt lines, in two
 * set-ups. withSchemes loads the example data and collects by its schemes for the given cost
 * centers. withoutSchemes sets the collConfigScheme parameter to 0 and saves the rows that mode
 * uses: an import range and time scope, a cost type link from org 1 and plant 2 to cost account
 * 20, cost center 903's source and a production receipt PR-001. Tests run collect once or twice,
 * change a receipt or the store between runs, and check the bills, the result map and the report
 * named by colReportId.
 */
package kd.macc.cad.mservice.factedoutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Store;

class CompletionCollectionTest {

    @Test
    void receiptLinesBecomeCompletionBillsAndAChangedLineUpdatesItsBill() throws Exception {
        CompletionArgs args = withSchemes(903L, 904L);
        // The result map carries successQty as text, msg, and colReportId, the id of the
        // cad_collectreport row written for this run.
        Map<String, String> first = new CompletionCollection().collect(args);
        assertEquals("2", first.get("successQty"));
        DynamicObject pump = Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2612L)).get(0);
        assertEquals(1005L, pump.getLong("entryentity.costobject.id"));
        // colReportId is parsed back to a long to find that report row; it has an entry for
        // receipt RC-002 even though two bills were made.
        DynamicObject report = Store.find("cad_collectreport", new QFilter("id", "=", Long.parseLong(first.get("colReportId")))).get(0);
        assertEquals("RC-002", report.getString("entryentity.billno"));

        DynamicObject receipt = Store.find("im_mdc_mftmanuinbill", new QFilter("billno", "=", "RC-001")).get(0);
        receipt.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal(6));
        SaveServiceHelper.save(new DynamicObject[]{receipt});
        assertTrue(new CompletionCollection().collect(args).get("msg").contains("修改【1】条"));
        // The count stays at 2, so the changed line updated its existing bill instead of adding
        // one.
        assertEquals(2, QueryServiceHelper.query("cad_factnedoutputbill", "id", null).size());
        assertEquals(0, new BigDecimal(6).compareTo(Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2611L)).get(0)
                .getBigDecimal("completeqty")));
    }

    @Test
    void anOutsourcingReceiptLineTakesItsCostRecordAnAbsorptionAtTheOutsourcingPriceAndACostChange() throws Exception {
        CompletionArgs args = withSchemes(903L, 904L, 905L);
        Map<String, String> result = new CompletionCollection().collect(args);
        assertEquals("3", result.get("successQty"));
        assertTrue(result.get("msg").startsWith("引入成功。新增【3】条。"));
        DynamicObject completion = Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2711L)).get(0);
        assertEquals(0, new BigDecimal(100).compareTo(completion.getBigDecimal("entrycost.amount")));
        assertEquals(2511L, completion.getLong("entryentity.costobject.probill"));
        assertEquals(0, new BigDecimal(30).compareTo(Store.find("cad_resourceabsorb").get(0).getBigDecimal("entryentity.amount")));
        assertEquals(0, new BigDecimal(100).compareTo(Store.find("sca_costchange").get(0).getBigDecimal("entryentity.amount")));
        assertTrue(Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2712L)).isEmpty());
    }

    @Test
    void withoutSchemesReceiptLinesNoCompletionBillTakesAreListedWithTheirReason() throws Exception {
        // This repeats only the first part of withoutSchemes, so there is no cad_sysparam row, no
        // cost center source, no production receipt and no cal_costrecord row.
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        save("cad_bgparam", Map.of("key", "collConfigScheme", "value", "0"));
        save("cal_bd_costtypeorg", Map.of("calorg", 1L, "storageorgunit", 2L, "costtype", 11L, "costaccount", 20L));
        CompletionArgs args = new CompletionArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setAppNum("sca");
        Map<String, String> result = new CompletionCollection().collect(args);
        assertEquals("0", result.get("successQty"));
        DynamicObject report = Store.find("cad_collectreport", new QFilter("id", "=", Long.parseLong(result.get("colReportId")))).get(0);
        // All five source lines are reported and none is collected, and the reason read here must
        // contain the given text.
        assertEquals(5, report.getDynamicObjectCollection("entryentity").size());
        assertTrue(report.getString("entryentity.reason").contains("未找到核算成本记录"));
    }

    @Test
    void aRerunLeavesTheBillsDatedBeforeTheImportTimeScope() throws Exception {
        CompletionArgs args = withSchemes(903L, 904L);
        new CompletionCollection().collect(args);
        Store.fill("{\"cad_sysparam\": [{\"org\": 1, \"appnum\": \"sca\", \"importstart\": \"2026-12-17\", \"importend\": \"2026-12-31\"}]}");
        assertFalse(new CompletionCollection().collect(args).get("msg").contains("删除"));
        assertEquals(1, Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2611L)).size());
    }

    /** Collection by the example's schemes of org 1's given cost centers, whose receipts come from plant 2. */
    private static CompletionArgs withSchemes(Long... costCenterIds) throws Exception {
        // Clearing first keeps each test independent of rows saved by the tests before it.
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        CompletionArgs args = new CompletionArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(costCenterIds));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        return args;
    }

    /** Collection without schemes in the given range of org 1's cost centers 903 and 904, whose receipts come from plant 2. */
    private static CompletionArgs withoutSchemes(String importRange) throws Exception {
        Store.clear();
        Store.fill(Files.readString(Paths.get("example/data.json")));
        // The rows saved after this parameter give the without-scheme mode its link to cost
        // account 20, the import range and time scope, and cost center 903's source, plant 2 as a
        // bos_org, valid over a wide span.
        save("cad_bgparam", Map.of("key", "collConfigScheme", "value", "0"));
        save("cal_bd_costtypeorg", Map.of("calorg", 1L, "storageorgunit", 2L, "costtype", 11L, "costaccount", 20L));
        save("cad_sysparam", Map.of("org", 1L, "appnum", "sca", "importrange", importRange, "importstart", "2026-12-01", "importend", "2026-12-31"));
        save("cad_costcentersource", Map.of("costcenter", 903L, "srctype", "bos_org", "srcid", 2L, "effectdate", "2020-01-01", "expdate", "2999-12-31"));
        Store.fill("{\"im_productinbill\": [{\"id\": 2651, \"billno\": \"PR-001\", \"billstatus\": \"C\", \"org\": 2, \"productionorg\": 2,"
                + " \"biztime\": \"2026-12-16\", \"bookdate\": \"2026-12-16\", \"billentry\": [{\"id\": 2661, \"material\": 204, \"qty\": 10,"
                + " \"costcenter\": 903}, {\"id\": 2662, \"material\": 205, \"qty\": 2, \"costcenter\": 903}]}]}");
        CompletionArgs args = new CompletionArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setAppNum("sca");
        return args;
    }

    @Test
    void withoutSchemesCompletionReceiptsAreCollectedOnceInTheirRange() throws Exception {
        CompletionArgs args = withoutSchemes("WIPCOMPELETE");
        save("cal_costrecord", Map.of("costaccount", 20L, "srcbillentryid", 2611L, "actualcost", new BigDecimal(50)));
        new CompletionCollection().collect(args);
        new CompletionCollection().collect(args);
        List<DynamicObject> bills = Store.find("cad_factnedoutputbill");
        assertEquals(1, bills.size());
        assertEquals(List.of(2611L, "WIPCOMPELETE", 1004L), List.of(bills.get(0).getLong("sourcebillentry"), bills.get(0).getString("completetype"),
                bills.get(0).getLong("entryentity.costobject.id")));
    }

    @Test
    void withoutSchemesABillStoredWithItsSourceAuditDateIsLeftByARerun() throws Exception {
        CompletionArgs args = withoutSchemes("WIPCOMPELETE");
        save("cal_costrecord", Map.of("costaccount", 20L, "srcbillentryid", 2611L, "actualcost", new BigDecimal(50)));
        Store.fill("{\"cad_factnedoutputbill\": [{\"billno\": \"RC-001-1-OLD\", \"billstatus\": \"C\", \"org\": 1, \"appnum\": \"sca\", \"manuorg\": 2,"
                + " \"costcenter\": 903, \"material\": 204, \"completeqty\": 5, \"bizdate\": \"2026-12-16\", \"sourcebill\": 2601,"
                + " \"sourcebillentry\": 2611, \"completetype\": \"WIPCOMPELETE\", \"nsrcauditdate\": \"2026-12-16\", \"entryentity\": [{\"costobject\": 1004}]}]}");
        // The rerun reports everything in range as already collected, and the old bill keeps its
        // number, so it was neither replaced nor added again.
        assertTrue(new CompletionCollection().collect(args).get("msg").startsWith("归集配置范围内所有单据已正常归集。"));
        assertEquals("RC-001-1-OLD", Store.find("cad_factnedoutputbill").get(0).getString("billno"));
    }

    @Test
    void withoutSchemesReceiptsAndBillsOutsideTheImportTimeScopeAreLeftAlone() throws Exception {
        CompletionArgs args = withoutSchemes("WIPCOMPELETE");
        save("cal_costrecord", Map.of("costaccount", 20L, "srcbillentryid", 2614L, "actualcost", new BigDecimal(50)));
        Store.fill("{\"im_mdc_mftmanuinbill\": [{\"id\": 2603, \"billno\": \"RC-000\", \"billstatus\": \"C\", \"org\": 2, \"productionorg\": 2,"
                + " \"biztime\": \"2026-11-20\", \"bookdate\": \"2026-11-20\", \"auditdate\": \"2026-11-20\", \"invscheme\": 2901, \"billentry\": ["
                + "{\"id\": 2614, \"material\": 204, \"qty\": 2, \"baseqty\": 2, \"costcenter\": 903},"
                + " {\"id\": 2615, \"material\": 205, \"qty\": 1, \"baseqty\": 1, \"costcenter\": 903}]}],"
                + " \"cad_factnedoutputbill\": [{\"billno\": \"RC-999-1-OLD\", \"billstatus\": \"C\", \"org\": 1, \"appnum\": \"sca\", \"manuorg\": 2,"
                + " \"costcenter\": 903, \"material\": 204, \"completeqty\": 3, \"bizdate\": \"2026-11-10\", \"sourcebill\": 2599,"
                + " \"sourcebillentry\": 2609, \"completetype\": \"WIPCOMPELETE\", \"entryentity\": [{\"costobject\": 1004}]}]}");
        Map<String, String> result = new CompletionCollection().collect(args);
        assertEquals(List.of(2609L), Store.find("cad_factnedoutputbill").stream().map(bill -> bill.getLong("sourcebillentry")).toList());
        DynamicObject report = Store.find("cad_collectreport", new QFilter("id", "=", Long.parseLong(result.get("colReportId")))).get(0);
        // RC-000 must not even appear in the report, which is more than just lacking a bill.
        assertTrue(report.getDynamicObjectCollection("entryentity").stream().noneMatch(line -> "RC-000".equals(line.getString("billno"))));
    }

    @Test
    void withoutSchemesAProductionReceiptLineFindsNoSettledCostObject() throws Exception {
        new CompletionCollection().collect(withoutSchemes("PRODUCTCOMPELETE"));
        assertEquals(1, Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2661L)).size());
        assertTrue(Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2662L)).isEmpty());
    }

    @Test
    void withoutSchemesAChangedProductionReceiptLineUpdatesItsBill() throws Exception {
        CompletionArgs args = withoutSchemes("PRODUCTCOMPELETE");
        new CompletionCollection().collect(args);
        DynamicObject receipt = Store.find("im_productinbill", new QFilter("billno", "=", "PR-001")).get(0);
        receipt.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal("12.5"));
        SaveServiceHelper.save(new DynamicObject[]{receipt});
        assertTrue(new CompletionCollection().collect(args).get("msg").startsWith("引入成功。修改【1】条。"));
        List<DynamicObject> bills = Store.find("cad_factnedoutputbill", new QFilter("sourcebillentry", "=", 2661L));
        assertEquals(1, bills.size());
        assertEquals(0, new BigDecimal("12.5").compareTo(bills.get(0).getBigDecimal("completeqty")));
    }

    /**
     * Makes a new row of the entity, sets each map entry as a field and saves it; Map.of takes at
     * most ten pairs, and every call here passes six or fewer.
     */
    private static void save(String entity, Map<String, Object> values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(row::set);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
