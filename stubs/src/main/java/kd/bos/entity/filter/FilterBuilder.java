// Stand-in for the host platform: turns a saved filter on an entity into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (!type.hasProperty(row.getFieldName().split("\\.")[0])) {
                throw new IllegalArgumentException(type.getName() + " has no field " + row.getFieldName());
            }
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            filter = filter == null ? f : filter.and(f);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
