/*
 * Runs one named costing job against an in-memory store loaded from a JSON file and prints the
 * text the job returns. main checks the job name against JOBS before it reads anything, fills
 * Store with the file's contents, and only then calls the job's supplier. The services query that
 * store, so the fill must come first. Each job drives one service or collection with fixed ids
 * (org 1, plant 2, cost centers 903 to 905) and then lists the bills it wrote through rows.
 * Several jobs run the same collection or import a second time, so the output also shows how a
 * repeat run treats data it has already collected.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.store.Store;
import kd.macc.cad.business.update.CostUpdateTask;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.mservice.AutoPricingServiceImpl;
import kd.macc.cad.mservice.MfgAllocServiceImpl;
import kd.macc.cad.mservice.StdCostServiceImpl;
import kd.macc.cad.mservice.costobject.CostObjectCollection;
import kd.macc.cad.mservice.costobject.CostObjectContext;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverArgs;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverCollection;
import kd.macc.cad.mservice.diycostdriver.DiyCostDriverContext;
import kd.macc.cad.mservice.factedoutput.CompletionArgs;
import kd.macc.cad.mservice.factedoutput.CompletionCollection;
import kd.macc.cad.mservice.matalloc.MatAllocArgs;
import kd.macc.cad.mservice.matalloc.MatAllocCollection;
import kd.macc.cad.mservice.matuse.MatUseArgs;
import kd.macc.cad.mservice.matuse.MatUseCollection;
import kd.macc.cad.mservice.plannedoutput.PlannedArgs;
import kd.macc.cad.mservice.plannedoutput.PlannedOutputCollection;
import kd.macc.cad.mservice.resourceuse.ResourceUseArgs;
import kd.macc.cad.mservice.resourceuse.ResourceUseCollection;
import kd.macc.cad.mservice.workqty.WorkQtyArgs;
import kd.macc.cad.mservice.workqty.WorkQtyCollection;

/**
 * The host's part: fills the host platform stand-in's store from a data file
 * and runs the job named on the command line, printing what it returned.
 * Usage: Example JOB [DATA_FILE] (default example/data.json).
 */
public class Example {

    /**
     * Insertion order is kept, so the usage line lists the jobs in the order they are registered
     * below. Each supplier runs only when its name is chosen, so unchosen jobs build no services.
     */
    private static final Map<String, Supplier<Object>> JOBS = new LinkedHashMap<>();

    static {
        JOBS.put("stdcost-calc", Example::stdCostCalc);
        JOBS.put("stdcost-update", Example::stdCostUpdate);
        JOBS.put("mfgalloc", Example::mfgAlloc);
        JOBS.put("autopricing", Example::autoPricing);
        JOBS.put("workqty", Example::workQty);
        JOBS.put("diycostdriver", Example::diyCostDriver);
        JOBS.put("resourceuse", Example::resourceUse);
        JOBS.put("matuse", Example::matUse);
        JOBS.put("costobject", Example::costObject);
        JOBS.put("matalloc", Example::matAlloc);
        JOBS.put("plannedoutput", Example::plannedOutput);
        JOBS.put("completion", Example::completion);
    }

    public static void main(String[] args) throws Exception {
        // A missing or unknown job name prints the job list and returns before any file is read,
        // so the store stays empty.
        if (args.length == 0 || !JOBS.containsKey(args[0])) {
            System.out.println("jobs: " + String.join(", ", JOBS.keySet()));
            return;
        }
        // The data path is optional; a relative path resolves against the working directory, so
        // the default only works when the program is started from the directory that holds
        // example/.
        String file = args.length > 1 ? args[1] : "example/data.json";
        // The whole file is decoded as UTF-8 before the fill. A missing or unreadable file throws
        // out of main.
        Store.fill(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        // The job's result is printed through toString; every job here returns its lines joined
        // with newlines.
        System.out.println(JOBS.get(args[0]).get());
    }

    /** Prices org 1 under cost type 10 into each kind of price bill, then once with org 1 named twice. */
    private static Object autoPricing() {
        // One service instance serves all three price entities and the final repeat call.
        AutoPricingServiceImpl service = new AutoPricingServiceImpl();
        List<String> out = new ArrayList<>();
        for (String entity : new String[]{"cad_purprices", "cad_outsourceprice", "cad_resourceout"}) {
            // Each call's result is printed after the entity name, followed by that entity's rows
            // in bill-number order, so each price bill's output appears right after its own call.
            out.add(entity + " " + service.execute(entity, List.of(1L), List.of(), 1L, 10L));
            out.addAll(rows(entity, "billno,material,auxpty,resource,amount,price,effectdate,expdate"));
        }
        // The same org id is passed twice to show what execute returns when its org list holds a
        // duplicate.
        out.add("org 1 twice " + service.execute("cad_purprices", List.of(1L, 1L), List.of(), 1L, 10L));
        return String.join("\n", out);
    }

    /**
     * Shared by stdCostCalc and stdCostUpdate; these are ids of sca_salorderstdcalclog records,
     * which the data file has to hold.
     */
    private static final List<Long> LOGS = List.of(1301L, 1302L, 1303L);

    /** Calculates the three sales-order logs by hand, with progress shown under one id. */
    private static Object stdCostCalc() {
        // The progress record is registered under the key "example" before the calculation runs,
        // and the same key is handed to doCalcForManu. It is read back afterwards to print
        // completed over total.
        ProgressHelper.setProgressParam("example", new ProgressParamDto());
        new StdCostServiceImpl().doCalcForManu(LOGS, "example");
        List<String> out = rows("sca_salorderstdcalclog", "id,salorderno,configuredcode,tracknumber,status,msg");
        out.addAll(rows("cad_trackstdcalcresult", "material.number,configuredcode,tracknumber,amount"));
        ProgressParamDto progress = ProgressHelper.getProgressParam("example");
        out.add("progress " + progress.getComplete() + "/" + progress.getTotal() + " " + progress.getOpContent());
        return String.join("\n", out);
    }

    /** Calculates the logs, then updates the target cost types from them and waits for the update tasks. */
    private static Object stdCostUpdate() {
        StdCostServiceImpl service = new StdCostServiceImpl();
        // No progress key is passed here. The calculation has to run before the update, because
        // the update works from the calculated logs.
        service.doCalcForManu(LOGS, null);
        service.doUpdateForManu(LOGS);
        try {
            // The job blocks until an empty task submitted to the update pool has run. A failure
            // or interruption thrown by get is wrapped unchecked because a Supplier cannot throw
            // checked exceptions.
            CostUpdateTask.threadPool.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        List<String> out = rows("cad_costupdatenew", "billno,srccosttype.name,targetcosttype.name,updatestatus,period.number,entryentity.tracknumber");
        out.addAll(rows("cad_stdcost", "costtype.name,material.number,configuredcode,tracknumber,amount,updatebill"));
        out.addAll(rows("sca_salorderstdcalclog", "id,status,updatestatu,msg"));
        return String.join("\n", out);
    }

    /** Allocates org 1's fees of period 30 bill type by bill type, then imports the first type again. */
    private static Object mfgAlloc() {
        MfgAllocServiceImpl service = new MfgAllocServiceImpl();
        // One JSON parameter string, holding org, cost account, period and app "aca", is reused
        // for all four imports.
        String param = "{\"org\":1,\"costaccount\":20,\"period\":30,\"appnum\":\"aca\"}";
        List<String> out = new ArrayList<>();
        for (String entity : new String[]{"cad_nonprodalloc", "cad_auxprodalloc", "cad_basicalloc"}) {
            out.add(entity + " " + service.doImportMfgAlloc(param, entity));
            out.addAll(rows(entity, "billno,costcenter.name,allocstatus,allocentry.costcenter.name,allocentry.costobject.name,allocentry.amount"));
        }
        // The first bill type is imported again, so the printed result shows how an import treats
        // bills that already exist.
        out.add("cad_nonprodalloc again " + service.doImportMfgAlloc(param, "cad_nonprodalloc"));
        return String.join("\n", out);
    }

    /** Collects org 1's work quantities of cost centers 903 and 904 in plant 2, then collects them again. */
    private static Object workQty() {
        // No cost account is set for work quantities, unlike the driver and material-allocation
        // jobs.
        WorkQtyArgs args = new WorkQtyArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        List<String> out = new ArrayList<>();
        // A fresh collection object is used for each run, so the second result reflects only what
        // the first run left in the store.
        out.add("first " + new WorkQtyCollection().collect(args));
        out.addAll(rows("sca_workqtycollec", "billno,billstatus,costcenter.name,workactivity.name,costdriver.name,qty,entryentity.benefcostcenter.name,entryentity.entryqty"));
        out.add("again " + new WorkQtyCollection().collect(args));
        out.addAll(rows("sca_workqtycollec", "billno,qty"));
        return String.join("\n", out);
    }

    /** Collects org 1's self-defined cost drivers of cost centers 903 and 904 in plant 2 and shows each source line's target bill. */
    private static Object diyCostDriver() {
        DiyCostDriverArgs args = new DiyCostDriverArgs();
        args.setAcctOrgId(1L);
        args.setCostAccountId(20L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        // This job prints the in-memory context that collect returns rather than querying saved
        // rows. The field and cost-object mappings are looked up by the scheme's id.
        DiyCostDriverContext context = new DiyCostDriverCollection().collect(args);
        List<String> out = new ArrayList<>();
        context.getConfigSrcAndTargetBillsMap().forEach((config, bills) -> {
            out.add(config.getString("number") + " fields " + context.getCollConfigMappingMap().get(config.getLong("id"))
                    + " cost object " + context.getCollConfigRuleMappingMap().get(config.getLong("id")));
            // Each source line is printed as bill number and entry sequence, followed by the
            // values its target bill took.
            bills.forEach((src, target) -> out.add("  " + src.getString("billno") + "#" + src.getString("entryseq") + " -> org "
                    + target.getString("org.number") + ", costcenter " + target.getString("costcenter.name") + ", benefcostcenter "
                    + target.getString("entryentity.benefcostcenter.name") + ", qty " + target.getBigDecimal("entryentity.entryqty")));
        });
        return String.join("\n", out);
    }

    /** Collects org 1's resource usage of cost centers 903 and 904 in plant 2 onto their cost objects, then collects it again. */
    private static Object resourceUse() {
        ResourceUseArgs args = new ResourceUseArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setEntityId("sca_resourceuse");
        args.setAppNum("sca");
        List<String> out = new ArrayList<>();
        out.add("first " + new ResourceUseCollection().collect(args));
        out.addAll(rows("sca_resourceuse", "billno,billstatus,costcenter.name,material.name,sourcebillentryid,entryentity.resource.name,entryentity.qty,entryentity.costobject.name"));
        // The collect report rows show each error and reason that the collection logged for a
        // source line.
        out.addAll(rows("cad_collectreport", "error,entryentity.billno,entryentity.seq,entryentity.reason"));
        out.add("again " + new ResourceUseCollection().collect(args));
        out.addAll(rows("sca_resourceuse", "billno,sourcebillentryid"));
        return String.join("\n", out);
    }

    /** Collects org 1's material usage of cost centers 903 and 904 in plant 2 onto their products' cost objects, then again. */
    private static Object matUse() {
        MatUseArgs args = new MatUseArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setEntityId("sca_matusecollect");
        args.setAppNum("sca");
        List<String> out = new ArrayList<>();
        out.add("first " + new MatUseCollection().collect(args));
        out.addAll(rows("sca_matusecollect", "billno,billstatus,costcenter.name,sourcebillentryid,entryentity.material.name,entryentity.qty,entryentity.costobject.name"));
        out.addAll(rows("cad_collectreport", "error,entryentity.billno,entryentity.seq,entryentity.reason"));
        out.add("again " + new MatUseCollection().collect(args));
        out.addAll(rows("sca_matusecollect", "billno,sourcebillentryid"));
        return String.join("\n", out);
    }

    /** Makes org 1's missing cost objects of cost centers 903 and 904 from its schemes' source lines, then again. */
    private static Object costObject() {
        List<String> out = new ArrayList<>();
        for (String run : new String[]{"first", "again"}) {
            // Each run gets its own CollectReport for cad_costobject, so the second run's added
            // count and response are not mixed with the first run's.
            CostObjectContext context = new CostObjectCollection().collect(1L, List.of(903L, 904L), List.of(2L), null, "sca", new CollectReport("cad_costobject"));
            out.add(run + " added " + context.getAddNum() + " " + context.getResponseInfo());
        }
        // Unlike rows, this query filters on originype "1" and gives no sort order.
        for (DynamicObject row : QueryServiceHelper.query("cad_costobject", "billno,name,costcenter.name,material.name,billstatus,bizstatus",
                new QFilter("originype", "=", "1").toArray())) {
            out.add("  " + row.values());
        }
        return String.join("\n", out);
    }

    /** Allocates org 1's material issues of cost centers 903 and 904 in plant 2 to their products' cost objects, then again. */
    private static Object matAlloc() {
        MatAllocArgs args = new MatAllocArgs();
        args.setAcctOrgId(1L);
        // Material allocation is the only collection here that also sets cost account 20 on its
        // arguments.
        args.setCostAccountId(20L);
        args.setCostCenterIds(List.of(903L, 904L));
        args.setManuOrgs(List.of(2L));
        args.setEntityId("sca_matalloc");
        args.setAppNum("sca");
        List<String> out = new ArrayList<>();
        out.add("first " + new MatAllocCollection().collect(args));
        out.addAll(rows("sca_matalloc", "billno,costcenter.name,material.name,useamount,period.number,usetype,allocstatus,"
                + "entryentity.costobejctentry.name,entryentity.amount,entryentity.elemententry.name,entryentity.subelemententry.name"));
        out.addAll(rows("cad_collectreport", "error,entryentity.billno,entryentity.seq,entryentity.reason"));
        // Only the second run's result is printed; its rows are not listed again.
        out.add("again " + new MatAllocCollection().collect(args));
        return String.join("\n", out);
    }

    /** Collects org 1's planned output of the order workshop 905 from plant 2's production orders, then again. */
    private static Object plannedOutput() {
        PlannedArgs args = new PlannedArgs();
        args.setAcctOrgId(1L);
        // Planned output is collected for the single order workshop 905.
        args.setCostCenterIds(List.of(905L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        List<String> out = new ArrayList<>();
        out.add("first " + new PlannedOutputCollection().collect(args));
        out.addAll(rows("cad_plannedoutputbill", "billno,billstatus,costcenter.name,material.name,qty,wipqty,bizdate,costobject.billno"));
        out.addAll(rows("cad_collectreport", "error,entryentity.billno,entryentity.seq,entryentity.reason"));
        out.add("again " + new PlannedOutputCollection().collect(args));
        out.addAll(rows("cad_plannedoutputbill", "billno,qty"));
        return String.join("\n", out);
    }

    /** Collects org 1's completion output of cost centers 903 to 905 from plant 2's production and outsourcing receipts, then again. */
    private static Object completion() {
        CompletionArgs args = new CompletionArgs();
        args.setAcctOrgId(1L);
        args.setCostCenterIds(List.of(903L, 904L, 905L));
        args.setManuOrgs(List.of(2L));
        args.setAppNum("sca");
        List<String> out = new ArrayList<>();
        out.add("first " + new CompletionCollection().collect(args));
        out.addAll(rows("cad_factnedoutputbill", "billno,billstatus,costcenter.name,material.name,completeqty,entryentity.costobject.name"));
        out.addAll(rows("cad_collectreport", "error,entryentity.billno,entryentity.seq,entryentity.reason"));
        // Completion also writes resource-absorb and cost-change bills, which are listed with
        // their cost account and element lines.
        out.addAll(rows("cad_resourceabsorb", "billno,costaccount.number,entryentity.element.name,entryentity.price,entryentity.amount"));
        out.addAll(rows("sca_costchange", "billno,costaccount.number,entryentity.element.name,entryentity.amount"));
        out.add("again " + new CompletionCollection().collect(args));
        out.addAll(rows("cad_factnedoutputbill", "billno,completeqty"));
        return String.join("\n", out);
    }

    /**
     * Every row of the entity is listed, with no filter and sorted by bill number. Each row's
     * values are indented by two spaces so they stand apart from the result lines.
     */
    private static List<String> rows(String entity, String fields) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "billno")) {
            out.add("  " + row.values());
        }
        return out;
    }
}
