// Stand-in for the host platform's filter condition, for running here: the JSON of an activity's person scope, a list of rows (field, compare operator, values).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<FilterRow> filterRows = new ArrayList<>();

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public void setFilterRows(List<FilterRow> filterRows) {
        this.filterRows = filterRows;
    }

    public static class FilterRow {

        private String fieldName;

        private String compareType;

        private List<Object> values = new ArrayList<>();

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValues() {
            return values;
        }

        public void setValues(List<Object> values) {
            this.values = values;
        }
    }
}
