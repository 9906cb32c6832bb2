// Stand-in for the host platform's data set row, for running here: columns named by their select strings.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject columns;

    public Row(DynamicObject columns) {
        this.columns = columns;
    }

    public Object get(String column) {
        return columns.get(column);
    }

    public String getString(String column) {
        return columns.getString(column);
    }

    /**
     * 与数据库列一样，非数字值无法读作长整数
     */
    public Long getLong(String column) {
        Object value = columns.get(column);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInteger(String column) {
        return columns.get(column) == null ? null : columns.getInt(column);
    }
}
