/*
 * Pins shared rules the collections rely on: what counts as empty, which date prices, month
 * comparison of the default dates, how messages and error reasons join by line, and that a collect
 * report saves its error flag and left-out lines.
 */
package kd.macc.cad.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.store.Store;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MsgUtils;

class SharedRulesTest {

    @Test
    void emptinessOfIdsTextAndCollections() {
        // Zero ids and zero amounts count as empty, as does blank text; a list is judged by its
        // size, so a list holding 0 is not empty.
        assertTrue(CadEmptyUtils.isEmpty(0L));
        assertTrue(CadEmptyUtils.isEmpty(new BigDecimal("0.00")));
        assertTrue(CadEmptyUtils.isEmpty("  "));
        assertTrue(CadEmptyUtils.isEmpty(Collections.emptyList()));
        assertFalse(CadEmptyUtils.isEmpty(7L));
        assertFalse(CadEmptyUtils.isEmpty(List.of(0L)));
    }

    @Test
    void priceDateAndSameMonth() {
        Date audit = new Date(1_700_000_000_000L);
        Date book = new Date(1_600_000_000_000L);
        // A given book date wins over the audit date; with no book date the audit date is used.
        assertEquals(book, DateUtils.getPriceDate(audit, book));
        assertEquals(audit, DateUtils.getPriceDate(audit, null));
        // 86_400_000 ms is one day, so the default expiry date does not fall on the first day of
        // its month.
        assertTrue(DateUtils.isSameYearMonth(DateUtils.getDeFaultExpDate(), new Date(DateUtils.getDeFaultExpDate().getTime() - 86_400_000L)));
        assertFalse(DateUtils.isSameYearMonth(DateUtils.getDefaultEffectDate(), DateUtils.getDeFaultExpDate()));
    }

    @Test
    void messagesAndReasonsJoinByLine() {
        Map<String, String> response = new HashMap<>();
        // The later message type replaces the earlier one while the texts join with a newline: tip
        // then success gives success and a\nb.
        MsgUtils.putMsg2Map("tip", "a", response);
        MsgUtils.putMsg2Map("success", "b", response);
        assertEquals("success", response.get("type"));
        assertEquals("a\nb", response.get("msg"));

        CollectReportContext context = new CollectReportContext();
        // Two reasons under one key join in order with a newline.
        context.logErrorMsg("RK1@1@X", "no cost center");
        context.logErrorMsg("RK1@1@X", "not audited");
        assertEquals("no cost center\nnot audited", context.getErrorInfMap().get("RK1@1@X"));
    }

    @Test
    void reportIsSavedWithItsLeftOutLines() {
        Store.clear();
        CollectReport report = new CollectReport("cad_factnedoutputbill");
        CollectDiff diff = new CollectDiff("RK1", 2, "X", new Date());
        diff.setReason("not audited");
        report.getCollectDiffs().add(diff);
        // The logged error sets the report's error flag checked below.
        report.logError(new Throwable(), "no book");
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic()});

        DynamicObject saved = QueryServiceHelper.queryOne("cad_collectreport", "error, entryentity.reason",
                new QFilter[]{new QFilter("entryentity.billno", "=", "RK1")});
        assertTrue(saved.getBoolean("error"));
        assertEquals("not audited", saved.getString("entryentity.reason"));
    }
}
