// Stand-in for the host platform's filter builder, for running here: turns a filter condition's rows into QFilters.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;

    private final List<QFilter> qFilters = new ArrayList<>();

    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        if (condition == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRows()) {
            qFilters.add(toQFilter(row));
            qFilter = qFilter == null ? toQFilter(row) : qFilter.and(toQFilter(row));
        }
    }

    /**
     * 各行的与；没有行时为null
     */
    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private static QFilter toQFilter(FilterCondition.FilterRow row) {
        List<Object> values = row.getValues();
        Object value = values.size() == 1 && !row.getCompareType().contains("in") ? values.get(0) : values;
        return new QFilter(row.getFieldName(), row.getCompareType(), value);
    }
}
