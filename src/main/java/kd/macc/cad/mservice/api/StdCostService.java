package kd.macc.cad.mservice.api;

import java.util.List;
import java.util.Set;

/** Public service calls: standard-cost calculation of sales-order logs and the cost updates after it. */
public interface StdCostService {

    List<Long> doCalc(Set<Long> orgs, Set<Long> manuOrgs);

    void doUpdate(Set<Long> orgs, Set<Long> manuOrgs);

    void doUpdateForManu(List<Long> saleOrderLogIds);

    void doCalcForManu(List<Long> saleOrderLogIds, String progressId);
}
