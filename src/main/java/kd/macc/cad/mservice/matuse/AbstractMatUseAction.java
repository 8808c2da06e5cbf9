/*
 * Base class for the material-usage collection steps, which share one MatUseContext. setContext
 * must run before execute, which calls the subclass's doExecute only while the context's continue
 * flag is set. Subclasses get a save helper that runs the platform "save" operation on the entity
 * named in the run's arguments, and a helper that updates the progress record stored under the
 * run's progress id.
 */
package kd.macc.cad.mservice.matuse;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 材料耗用量归集抽象类
 *
 */
public abstract class AbstractMatUseAction implements IMatUseAction {
    private Log logger = LogFactory.getLog(AbstractMatUseAction.class);
    /**
     * Null until setContext is called; every helper below reads it.
     */
    private MatUseContext matUseContext;

    protected abstract void doExecute();

    @Override
    public void execute() {
        // When the flag is off, this step is skipped silently.
        if (matUseContext.isContinueExecute()) {
            doExecute();
        }
    }

    @Override
    public void setContext(MatUseContext matUseContext) {
        this.matUseContext = matUseContext;
    }

    public MatUseContext getMatUseContext() {
        return this.matUseContext;
    }

    /**
     * 保存材料耗用单
     *
     * @param sourceBills 待保存的单据
     */
    protected void save(List<DynamicObject> sourceBills) {
        // A null or empty list returns without logging or calling the operation.
        if (CollectionUtils.isEmpty(sourceBills)) {
            return;
        }
        List<String> billNos = sourceBills.stream().map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集-引入的归集单编号：{}", JSON.toJSONString(billNos));

        OperationResult operateResult = OperationServiceHelper.executeOperate("save", getMatUseContext().getMatUseArgs().getEntityId(),
            sourceBills.toArray(new DynamicObject[0]), OperateOption.create());
        int successQty = operateResult.getSuccessPkIds() == null ? 0 : operateResult.getSuccessPkIds().size();
        // On failure the context is marked through setValidate(true) and a KDBizException carrying
        // the combined error text is thrown. The whole batch counts as failed even if some bills
        // were saved.
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            getMatUseContext().setValidate(true);
            throw new KDBizException(errorInfo);
        }
    }

    /**
     * 刷新进度条
     *
     * @param opContent 操作内容
     * @param nowComplete 更新进度
     * @param total 总记录数
     * @param isAddNum 是否继续累计更新进度
     */
    protected void refreshProgress(String opContent, int nowComplete, int total, Boolean isAddNum) {
        // Example: stored complete 2 with nowComplete 1 and isAddNum true gives 3, while isAddNum
        // false gives 1. isAddNum must not be null, since it is unboxed.
        MatUseContext matUseContext = getMatUseContext();
        String progressId = matUseContext.getMatUseArgs().getProgressId();
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // With no progress record stored for the id, nothing is updated.
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        if (isAddNum) {
            Integer complete = paramDto.getComplete();
            paramDto.setComplete(complete + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        // The stored total is replaced only when CadEmptyUtils does not count total as empty.
        // Callers in this code pass 0.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractMatUseAction_0", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // A nowComplete of -1 means the work is finished: complete is set to the total, overriding
        // the add or set above.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }
}
