/*
 * Runs the manufacturing fee allocation flow for one allocation bill type. A JSON parameter is
 * parsed, then new bills are imported, bills whose allocstatus is "0" are allocated, and bills
 * whose allocstatus is "1" are confirmed, in that order. Every stage reports through a map with a
 * "type" key (success, tip or error) and a "msg" key, and the first failing stage stops the flow.
 * Each per-type import refuses to rebuild when the existing bills, or bills of the types it checks
 * after it, have vouchers or confirmed rows. Otherwise it deletes the old bills and generates new
 * ones.
 */
package kd.macc.cad.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.business.feealloc.MfgFeeAllocBase;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.business.feealloc.MfgFeeInnerCostcenterAllocService;
import kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.output.MfgAllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.mservice.api.MfgAllocService;

import org.apache.commons.lang.StringUtils;

/**
 * <dl>
 * <dt>制造费用分配</dt>
 * <dd>kd.macc.cad.mservice.MfgAllocServiceImpl</dd>
 * </dl>
 */
public class MfgAllocServiceImpl extends MfgFeeAllocBase implements MfgAllocService {
    protected final static Log logger = LogFactory.getLog(MfgAllocServiceImpl.class);
    /**
     * Values stored under KEY_TYPE in every result map; callers compare against these strings, so
     * they must stay unchanged.
     */
    private static final String TYPE_SUCCESS = "success";
    private static final String TYPE_TIP = "tip";
    private static final String TYPE_ERROR = "error";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MSG = "msg";
    /**
     * Keys looked up in ExecuteResult.getFalseInfo() by getResultMap: an "Error" entry becomes an
     * error status and a "False" entry becomes a tip.
     */
    public static final String ErrorCons = "Error";
    public static final String SuccessCons = "Success";
    public static final String FalseCons = "False";
    @Override
    public Map<String, String> doImportMfgAlloc(String importDto, String entityName) {
        Map<String, String> resultMap = new HashMap<>();
        MfgFeeAllocImportParam importParam = fromJSONString(importDto);
        // First pass imports and then allocates and confirms; on false the map already carries the
        // failing stage's type and message.
        boolean allocSuccess = doMfgAlloc(importParam, entityName, true,resultMap);
        if(!allocSuccess)
            return resultMap;
        // 辅助生产分配单不再引入，再次分配并确认
        if(entityName.equals("cad_auxprodalloc")){
           boolean isAuxSuccess = doMfgAlloc(importParam, entityName, false,resultMap);
           if (!isAuxSuccess)
               return resultMap;
        }
        return resultMap;
    }
    /**
     * Returns false when import reports error or tip, when allocation reports error, or when
     * confirmation fails, and copies that stage's type and message into resultMap; on true
     * resultMap holds success with an empty message.
     */
    private boolean doMfgAlloc(MfgFeeAllocImportParam importParam,String entity,boolean isDoImport,Map<String, String> resultMap){
        // When isDoImport is false this map stays empty, so neither check below matches and the
        // method goes straight to allocation.
        Map<String, String> importResult =new HashMap<>(2);
        if (isDoImport){
            // TX.notSupported runs the import outside any transaction of the caller, as the
            // comment below says.
            try(TXHandle handle = TX.notSupported()){
                // 无事务引入
                importResult = importMfgAllocData(importParam, entity);
            }
            logger.error("引入结果：{}",importResult);
        }
       // 引入失败或无数据
        if (TYPE_ERROR.equals(importResult.get(KEY_TYPE)) || TYPE_TIP.equals(importResult.get(KEY_TYPE)) ) {
            resultMap.putAll(importResult);
            return false;
        }else{
            // 分配
            Map<String, String> allocResult = new HashMap<>(16);
            List<Long> billIds = getAllocBillIds(importParam, entity,ScaAllocEnum.ALLOCSTATUS_NOTALLOC.getValue());
            if (!billIds.isEmpty()) {
                allocResult = doMfgAlloc(importParam, billIds, entity);
                logger.error("分配结果：{}",allocResult);
            }
            // 分配失败
            if (TYPE_ERROR.equals(allocResult.get(KEY_TYPE))) {
                resultMap.putAll(allocResult);
                return false;
            }
            boolean isSuccess = true;
            String errorMsg ="";
            // Queried after allocation has run, so it sees whatever allocstatus values the
            // allocation just wrote.
            List<Long> confirmIds = getAllocBillIds(importParam, entity,ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            if (!CadEmptyUtils.isEmpty(confirmIds)) {
                // 确认
                try(TXHandle handle = TX.notSupported()){
                    // Auxiliary bills are confirmed through the service, where a non-empty message
                    // list means failure. Other types run the platform "op_confirm" operation with
                    // the variable "ishasright" set to "true".
                    if("cad_auxprodalloc".equals(entity)) {
                        MfgFeeAuxProdAllocService auxProdAllocService = new MfgFeeAuxProdAllocService();
                        List<String> confirmResultMgs = auxProdAllocService.doSelectConfirm(confirmIds, importParam.getAppnum());
                        if (confirmResultMgs != null && !confirmResultMgs.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            // Each message is followed by CRLF. getErrorMsg with type 3 then wraps
                            // the text in the entity's "confirm failed" wording.
                            confirmResultMgs.forEach(t -> sb.append(t).append("\r\n"));
                            errorMsg = getErrorMsg(entity, sb.toString(), 3);
                            isSuccess = false;
                        }
                    }else{
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        OperationResult confirmResult = OperationServiceHelper.executeOperate("op_confirm", entity, confirmIds.toArray(), option);
                        if (!confirmResult.isSuccess()) {
                            errorMsg = getErrorMsg(entity, confirmResult.getMessage(), 3);
                            isSuccess = false;
                        }
                    }
                }
            }
            // Also reports success when no bills were waiting for confirmation.
            if (isSuccess) {
                setStatusMsg(TYPE_SUCCESS, "", resultMap);
            } else {
                setStatusMsg(TYPE_ERROR, errorMsg, resultMap);
            }
            logger.error("确认结果：{}",resultMap);
            return isSuccess;
        }
    }
   /**
    * Unknown entity names fall to the default branch and return an empty map, which doMfgAlloc
    * treats as a non-failure and moves on to allocation.
    */
   private Map<String, String> importMfgAllocData(MfgFeeAllocImportParam importParam, String entityName){
        Map<String, String> resultMap = new HashMap<>(2);
       try(TXHandle handle = TX.notSupported()){
           switch (entityName){
               case "cad_nonprodalloc":
                   resultMap = doNonProdAllocImport(importParam);
                   break;
               case "cad_auxprodalloc"://----辅助生产分配单引入
                   resultMap = doAuxProdAllocImport(importParam);
                   break;
               case "cad_basicalloc":
                   resultMap = doBasicAllocImport(importParam);
                   break;
               case "cad_mfgfeeallocco":
                   resultMap =doInnerAllocImport(importParam);
                   break;
               default:
                   break;
           }
       }
       return resultMap;
    }
    /**
     * Import is blocked while any auxiliary production bill is unconfirmed. For existing bills,
     * the voucher and confirmation checks apply only when appnum is not "eca" and mergeBill is
     * set. In every other case the existing bills are deleted without those checks.
     */
    private Map<String, String> doInnerAllocImport(MfgFeeAllocImportParam importParam){
        Map<String, String> resultMap = new HashMap<>(2);
        ExecuteResult result;
        MfgFeeInnerCostcenterAllocService innerAllocService = new MfgFeeInnerCostcenterAllocService();
        // 判断对应的辅助生产分配单是否全部确认，存在未 确认 的辅助生产分配单 进行提示并不再继续往下执行
        boolean isAuxNotAllConfirm = innerAllocService.isHasNotConfirmBill(importParam, "cad_auxprodalloc");
        if(isAuxNotAllConfirm){
            setStatusMsg(TYPE_ERROR, ResManager.loadKDString("引入数据失败。对应的辅助生产分配单未全部确认，请进行处理。", "MfgAllocServiceImpl_0", "macc-cad-mservice", new Object[0]), resultMap);
            return resultMap;
        }
        // Queried once and reused, both for the guards and for deciding whether to delete.
        boolean billHasData = innerAllocService.isBillHasData(importParam, "cad_mfgfeeallocco");
        if (billHasData && !"eca".equals(importParam.getAppnum())) {
            if(importParam.isMergeBill()){
                if (innerAllocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                    setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                    return resultMap;
                }
                // 判断当前分配单是否存在确认状态
                if (innerAllocService.isBillHasData(importParam, "cad_mfgfeeallocco", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                    setStatusMsg(TYPE_ERROR, ResManager.loadKDString("引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                    return resultMap;
                }
            }
        }
        // 删除已有的分配单
        if (billHasData) {
            innerAllocService.deleteInnerCostcenterBills(importParam);
        }
        result = innerAllocService.feeAllocInnerCostcenterImport(importParam, null);
        // isNeedIn false keeps the success text free of the note that the next bills must be
        // imported again.
        return getResultMap(result, resultMap,false);
    }
    /**
     * Maps an ExecuteResult onto type and message. Success with a quantity above zero gives a
     * success message, for example 3 gives "成功生成3张单据。". Success with zero gives the "no matching
     * data" tip. On failure the "Error" entry is checked before "False", and with neither present
     * the "no matching data" tip is used.
     */
    private Map<String, String> getResultMap(ExecuteResult result,Map<String, String> resultMap,boolean isNeedIn){
        String successMsg = ResManager.loadKDString("成功生成%s张单据。", "MfgAllocServiceImpl_3", "macc-cad-mservice", new Object[0]);
        if(isNeedIn){
            // Used by the nonprod, auxiliary and basic imports.
            successMsg = ResManager.loadKDString("成功生成%s张单据，下游分配单需要重新引入。", "MfgAllocServiceImpl_7", "macc-cad-mservice", new Object[0]);
        }
        String infoTip = ResManager.loadKDString("未找到符合条件的数据。", "MfgAllocServiceImpl_18", "macc-cad-mservice", new Object[0]);
        if (result.isSuccess()) {
            if (result.getSuccessQty() > 0) {
                setStatusMsg(TYPE_SUCCESS, String.format(successMsg, result.getSuccessQty()), resultMap);
            } else {
                setStatusMsg(TYPE_TIP, infoTip, resultMap);
            }
        } else {
            if (result.getFalseInfo().containsKey(ErrorCons)) {
                setStatusMsg(TYPE_ERROR, result.getFalseInfo().get(ErrorCons), resultMap);
            } else if (result.getFalseInfo().containsKey(FalseCons)) {
                setStatusMsg(TYPE_TIP, result.getFalseInfo().get(FalseCons), resultMap);
            } else {
                setStatusMsg(TYPE_TIP, infoTip, resultMap);
            }
        }
        return resultMap;
    }
    /**
     * Basic allocation import needs every auxiliary production bill confirmed and the allocation
     * standards valid. With existing bills it refuses if they or cost-center inner bills have
     * vouchers, or if any basic bill is confirmed. It then clears the related bills before
     * regenerating.
     */
    private Map<String, String> doBasicAllocImport(MfgFeeAllocImportParam importParam){
        Map<String, String> resultMap = new HashMap<>(2);
        MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
        // 判断对应的辅助生产分配单是否全部确认
        boolean isAuxNotAllConfirm = basicAllocService.getAuxProdBillIsAllConfirm(importParam);
        if (isAuxNotAllConfirm) {
            setStatusMsg(TYPE_ERROR, ResManager.loadKDString("对应的辅助生产分配单未全部确认，请进行处理", "MfgAllocServiceImpl_5", "macc-cad-mservice", new Object[0]), resultMap);
            return resultMap;
        }
        // Passed to validateAllocStand to collect details; only the returned string decides
        // whether import stops.
        Set<String> errorInfo = new HashSet<>(10);
        String error = basicAllocService.validateAllocStand(importParam, errorInfo);
        // 检查分配标准
        if (StringUtils.isNotBlank(error)) {
            setStatusMsg(TYPE_ERROR, error, resultMap);
            return resultMap;
        }
        boolean billHasData = basicAllocService.isBillHasData(importParam, "cad_basicalloc");
        if (billHasData) {
            // 判断分配单是否已生成凭证，若已生成凭证，则不允许引入
            if (basicAllocService.isBillGenVounums(importParam, "cad_basicalloc")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            } else {
                // Only reached when the basic bills themselves have no vouchers, so the error text
                // names the bills after this one.
                if (basicAllocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                    setStatusMsg(TYPE_ERROR, ResManager.loadKDString("下游的分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAllocServiceImpl_6", "macc-cad-mservice", new Object[0]), resultMap);
                    return resultMap;
                }else{
                    // 判断当前分配单是否存在确认状态
                    if (basicAllocService.isBillHasData(importParam, "cad_basicalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                        setStatusMsg(TYPE_ERROR, ResManager.loadKDString("引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                        return resultMap;
                    }
                }
                // Deletion happens only after every guard has passed, so a refused import leaves
                // existing bills untouched.
                basicAllocService.delRelateBills(importParam,false);
            }
        }
        ExecuteResult result = basicAllocService.pooBillAndNonProdAndAuxImport(importParam, null);
        return getResultMap(result, resultMap,true);
    }
    /**
     * Auxiliary production import follows the same guard order as the basic import. It checks its
     * own vouchers first, then vouchers on basic and cost-center inner bills, then confirmed
     * auxiliary rows, and only then deletes and regenerates.
     */
    private Map<String, String> doAuxProdAllocImport(MfgFeeAllocImportParam importParam){
        Map<String, String> resultMap = new HashMap<>(2);
        MfgFeeAuxProdAllocService auxProdAllocService = new MfgFeeAuxProdAllocService();
        boolean billHasData = auxProdAllocService.isBillHasData(importParam, "cad_auxprodalloc");
        if (billHasData) {
            // 判断分配单是否已生成凭证，若已生成凭证，则不允许引入
            if (auxProdAllocService.isBillGenVounums(importParam, "cad_auxprodalloc")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            } else {
                if (auxProdAllocService.isBillGenVounums(importParam, "cad_basicalloc")||auxProdAllocService.isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                    setStatusMsg(TYPE_ERROR, ResManager.loadKDString("下游的分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAllocServiceImpl_6", "macc-cad-mservice", new Object[0]), resultMap);
                    return resultMap;
                }else{
                    // 判断当前分配单是否存在确认状态
                    if (auxProdAllocService.isBillHasData(importParam, "cad_auxprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                        setStatusMsg(TYPE_ERROR, ResManager.loadKDString("引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                        return resultMap;
                    }
                }
                // Runs only when bills already exist and all three guards passed.
                auxProdAllocService.deleteAuxProdAndRelaBills(importParam,true);
            }
        }
        ExecuteResult result = auxProdAllocService.feeAllocAuxProdImport(importParam, null);
        return getResultMap(result, resultMap,true);
    }
    /**
     * Nonproduction import calls isBillHasData and isBillGenVounums inherited from MfgFeeAllocBase
     * instead of a service instance. It checks vouchers on all three later bill types, auxiliary,
     * basic and cost-center inner.
     */
    private Map<String, String> doNonProdAllocImport(MfgFeeAllocImportParam importParam ){
        Map<String, String> resultMap = new HashMap<>(2);
        MfgFeeNonProdAllocService nonProdAllocService = new MfgFeeNonProdAllocService();
        boolean billHasData = isBillHasData(importParam, "cad_nonprodalloc");
        if (billHasData) {
            // 判断分配单是否已生成凭证，若已生成凭证，则不允许引入
            if (isBillGenVounums(importParam, "cad_nonprodalloc")) {
                setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAllocServiceImpl_1", "macc-cad-mservice", new Object[0]), resultMap);
                return resultMap;
            } else {
                if (isBillGenVounums(importParam, "cad_auxprodalloc")||isBillGenVounums(importParam, "cad_basicalloc")||isBillGenVounums(importParam, "cad_mfgfeeallocco")) {
                    setStatusMsg(TYPE_ERROR, ResManager.loadKDString("下游的分配单已经生成了凭证，不允许重新引入，请删除凭证后再操作", "MfgAllocServiceImpl_6", "macc-cad-mservice", new Object[0]), resultMap);
                    return resultMap;
                }else{
                    // 判断当前分配单是否存在确认状态
                    if (isBillHasData(importParam, "cad_nonprodalloc", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())) {
                        setStatusMsg(TYPE_ERROR, ResManager.loadKDString("引入数据失败。当前分配单需要全部反确认，才能重新引入数据。请先进行反确认操作。", "MfgAllocServiceImpl_2", "macc-cad-mservice", new Object[0]), resultMap);
                        return resultMap;
                    }
                }
                // The service instance is used only for deletion and generation.
                nonProdAllocService.deleteNonProdAndRelaBills(importParam,true);
            }
        }
        ExecuteResult result = nonProdAllocService.feeAllocNonProdImport(importParam, null);
        // 设置返回值
        return getResultMap(result, resultMap,true);
    }
    /**
     * Allocates the given bill ids with the service for the entity type, where auxiliary bills use
     * doSelectAlloc. An unknown type keeps the fresh MfgAllocResult. Any exception is caught and
     * its message becomes an error result, so callers never see the exception.
     */
    private Map<String, String> doMfgAlloc(MfgFeeAllocImportParam importParam,List<Long> billIds,String entityName){
       Map<String, String> resultMap = new HashMap<>(2);
       try{
           MfgAllocResult allocResult =new MfgAllocResult();
            switch (entityName){
                case "cad_nonprodalloc":
                    MfgFeeNonProdAllocService nonProdAllocService = new MfgFeeNonProdAllocService();
                    allocResult = nonProdAllocService.doAlloc(billIds, importParam.getAppnum(), null);
                    break;
                case "cad_auxprodalloc":
                    MfgFeeAuxProdAllocService auxProdAllocService = new MfgFeeAuxProdAllocService();
                    allocResult = auxProdAllocService.doSelectAlloc(billIds, importParam.getAppnum(), null);
                    break;
                case "cad_basicalloc":
                    MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
                    allocResult = basicAllocService.doAlloc(billIds, importParam.getAppnum(), null);
                    break;
                case "cad_mfgfeeallocco":
                    MfgFeeInnerCostcenterAllocService innerAllocService = new MfgFeeInnerCostcenterAllocService();
                    allocResult = innerAllocService.doAlloc(billIds, importParam.getAppnum(), null);
                    break;
                default:
                    break;
            }
           // Verification messages take precedence over the allocation status: if any are present,
           // the status is never examined.
           if (allocResult.getVerifyMsgs() != null && !allocResult.getVerifyMsgs().isEmpty()) {
               // 分配错误信息
               String errorTip;
               // A single message of at most 50 characters is shown as is. Otherwise every message
               // is followed by CRLF, so ["a","b"] becomes "a\r\nb\r\n".
               if (allocResult.getVerifyMsgs().size() == 1 && allocResult.getVerifyMsgs().get(0).length() <= 50) {
                   errorTip = allocResult.getVerifyMsgs().get(0);
               } else {
                   StringBuilder sb = new StringBuilder();
                   allocResult.getVerifyMsgs().forEach(t -> sb.append(t).append("\r\n"));
                   errorTip = sb.toString();
               }
               resultMap.put(KEY_TYPE, TYPE_ERROR);
               resultMap.put(KEY_MSG, errorTip);
               return resultMap;
           }
           // 设置返回值
           if (AllocResultEnum.ALLSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
               setStatusMsg(TYPE_SUCCESS, ResManager.loadKDString("分配成功", "MfgAllocServiceImpl_8", "macc-cad-mservice", new Object[0]), resultMap);
           } else if (AllocResultEnum.PartSUCCESS.getResult().equals(allocResult.getAllocStatus())) {
               setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配完毕，有部分单据分配失败，详情请点击分配报告查询。", "MfgAllocServiceImpl_9", "macc-cad-mservice", new Object[0]), resultMap);
           } else if (AllocResultEnum.Failure.getResult().equals(allocResult.getAllocStatus())) {
               setStatusMsg(TYPE_ERROR, ResManager.loadKDString("分配失败，详情请点击分配报告查询。", "MfgAllocServiceImpl_10", "macc-cad-mservice", new Object[0]), resultMap);
           }
        }
        catch(Exception ex){
            setStatusMsg(TYPE_ERROR, ex.getMessage(), resultMap);
        }
        return resultMap;
    }
    /**
     * Overwrites both keys, so a later stage's outcome replaces an earlier one in a shared map.
     */
    private void setStatusMsg(String type,String msg,Map<String, String> resultMap){
        resultMap.put(KEY_TYPE,type);
        resultMap.put(KEY_MSG,msg);
    }
    /**
     * Builds a localized "<bill name> <stage> failed: <message>" text. Type 1 means import, 2
     * means allocation, and any other value means confirmation; only 3 is passed in this class.
     * For example "cad_basicalloc", message "x", type 3 gives "基本生产分配单 确认失败：x". An unrecognized
     * entity leaves the name empty.
     */
    private String getErrorMsg(String entity,String message,int type){
        String entityName="";
        switch (entity){
            case "cad_nonprodalloc":
                entityName = ResManager.loadKDString("非生产分配单", "MfgAllocServiceImpl_11", "macc-cad-mservice", new Object[0]);
                break;
            case "cad_auxprodalloc":
                entityName = ResManager.loadKDString("辅助生产分配单", "MfgAllocServiceImpl_12", "macc-cad-mservice", new Object[0]);
                break;
            case "cad_basicalloc":
                entityName = ResManager.loadKDString("基本生产分配单", "MfgAllocServiceImpl_13", "macc-cad-mservice", new Object[0]);
                break;
            case "cad_mfgfeeallocco":
                entityName = ResManager.loadKDString("成本中心内分配单", "MfgAllocServiceImpl_14", "macc-cad-mservice", new Object[0]);
                break;
            default:
                break;

        }
        String errorMsg;
        if (type == 1) {
            errorMsg = String.format(ResManager.loadKDString("%1$s 引入失败：%2$s", "MfgAllocServiceImpl_15", "macc-cad-mservice", new Object[0]), entityName, message);
        } else if (type == 2) {
            errorMsg = String.format(ResManager.loadKDString("%1$s 分配失败：%2$s", "MfgAllocServiceImpl_16", "macc-cad-mservice", new Object[0]), entityName, message);
        } else {
            errorMsg = String.format(ResManager.loadKDString("%1$s 确认失败：%2$s", "MfgAllocServiceImpl_17", "macc-cad-mservice", new Object[0]), entityName, message);
        }
        return errorMsg;
    }
    /**
     * Selects the ids of the entity's bills matching the parameter's org, cost account and period
     * and the given allocstatus. Returns them in query order, or an empty list when none match.
     */
    private List<Long> getAllocBillIds(MfgFeeAllocImportParam importParam,String entityName,String status ){
        List<Long> ids=new ArrayList<>();
        QFilter filter = new QFilter("org", "=", importParam.getOrg());
        filter.and("costaccount", "=", importParam.getCostaccount());
        filter.and("period", "=", importParam.getPeriod());
        filter.and("allocstatus", "=", status);
        // Only "id" is selected, which is why column 0 is read below.
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.business.feealloc.MfgFeeNonProdAllocService.getUnAllocBillIds",entityName, "id", new QFilter[] { filter }, null);
        try {
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                ids.add(row.getLong(0));
            }
        }finally {
            // The DataSet is closed in finally, so it is released even if reading a row throws.
            if (dataSet!=null){
                dataSet.close();
            }
        }
        return ids;
    }
    /**
     * Uses fastjson to bind the JSON text to MfgFeeAllocImportParam fields by name.
     */
    private static MfgFeeAllocImportParam fromJSONString(String importDto) {
        return JSON.parseObject(importDto, MfgFeeAllocImportParam.class);
    }

}
