package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Long value lists split into filters of at most a batch size each. */
public final class InFilterHelper {
    private InFilterHelper() {
    }

    /** The batches' filters joined by or for "in" (a value is in one batch) and by and otherwise ("not in" holds for all). */
    public static QFilter getQFilterByBachSize(String field, List<Long> values, String cp, int batchSize) {
        QFilter filter = new QFilter(field, cp, values.subList(0, Math.min(batchSize, values.size())));
        for (int start = batchSize; start < values.size(); start += batchSize) {
            QFilter batch = new QFilter(field, cp, values.subList(start, Math.min(start + batchSize, values.size())));
            filter = "in".equals(cp) ? filter.or(batch) : filter.and(batch);
        }
        return filter;
    }
}
