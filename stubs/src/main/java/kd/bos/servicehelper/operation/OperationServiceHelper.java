// Stand-in for the host platform: runs a bill operation as the entity's operation settings in
// operations.json on the class path describe it ({entity: {operation: {field: value}}}): the
// fields are written on each bill and the bill saved.
package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.store.Store;

public class OperationServiceHelper {
    private static final JSONObject OPERATIONS = load();

    private static JSONObject load() {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("operations.json cannot be read", e);
        }
    }

    /** The fields the operation writes, or null (and an error in the result) when the entity has no such operation. */
    private static JSONObject values(String operation, String entity, OperationResult result) {
        JSONObject ops = OPERATIONS.getJSONObject(entity);
        JSONObject values = ops == null ? null : ops.getJSONObject(operation);
        if (values == null) {
            result.addError(ResManager.loadKDString("实体%s没有操作%s。", "OperationServiceHelper_0", "bos-stub", entity, operation));
        }
        return values;
    }

    /** Runs the operation on the given bills; a bill without a number gets one from the code rule. */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject values = values(operation, entity, result);
        if (values == null) {
            return result;
        }
        for (DynamicObject bill : bills) {
            values.forEach(bill::set);
            if (bill.containsProperty("billno") && (bill.getString("billno") == null || bill.getString("billno").isEmpty())) {
                bill.set("billno", new CodeRuleServiceImp().getNumber(entity, bill, null));
            }
            Store.save(bill);
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject values = values(operation, entity, result);
        if (values == null) {
            return result;
        }
        for (Object pk : pks) {
            java.util.List<DynamicObject> bills = Store.find(entity, new QFilter("id", "=", pk));
            if (bills.isEmpty()) {
                result.addError(ResManager.loadKDString("单据%s不存在。", "OperationServiceHelper_1", "bos-stub", pk));
                continue;
            }
            DynamicObject bill = bills.get(0);
            values.forEach(bill::set);
            Store.save(bill);
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
