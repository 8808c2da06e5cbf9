package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Fee absorption bills ("cad_resourceabsorb") of outsourcing completion bills. */
public final class ResourceAbsorbHelper {
    private ResourceAbsorbHelper() {
    }

    /** The given completion bills that have no fee absorption bill yet. */
    public static Set<Long> getUnAbsorbResource(List<Long> completionIds) {
        Set<Long> unAbsorbed = new HashSet<>(completionIds);
        QueryServiceHelper.query("cad_resourceabsorb", "completion", new QFilter("completion", "in", completionIds).toArray())
                .forEach(absorb -> unAbsorbed.remove(absorb.getLong("completion")));
        return unAbsorbed;
    }
}
