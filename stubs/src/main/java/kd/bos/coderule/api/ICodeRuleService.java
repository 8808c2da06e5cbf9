// Stand-in for the host platform: the code-rule service that numbers new bills.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entity, DynamicObject obj, String orgId);
}
