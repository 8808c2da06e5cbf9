// Stand-in for the host platform: the code-rule service, numbering bills as CodeRuleServiceHelper does.
package kd.bos.coderule.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleServiceImp implements ICodeRuleService {

    @Override
    public String getNumber(String entity, DynamicObject obj, String orgId) {
        return CodeRuleServiceHelper.getNumber(entity, obj, orgId);
    }
}
