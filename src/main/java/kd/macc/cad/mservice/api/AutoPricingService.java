package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Map;

/** Public service call: prices the materials of the accounting orgs into price bills of one entity. */
public interface AutoPricingService {

    Map<String, Object> execute(String entityName, List<Long> orgList, List<Long> accountList, Long createId, Long costType);
}
