// Stand-in for the host platform's query filter, for running here: evaluated by the in-memory store with the object path rules.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * 对象是否满足条件；路径经分录或多选字段时任一行满足即满足，引用按id比较
     */
    public boolean matches(DynamicObject object) {
        boolean result = matchesSelf(object);
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).matches(object) : result || nests.get(i).matches(object);
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject object) {
        List<Object> actuals = new ArrayList<>();
        collect(object, property, actuals);
        if (actuals.isEmpty()) {
            actuals.add(null);
        }
        switch (cp) {
            case "=":
                return actuals.stream().anyMatch(actual -> same(actual, value));
            case "!=":
            case "<>":
                return actuals.stream().noneMatch(actual -> same(actual, value));
            case "in":
                return actuals.stream().anyMatch(actual -> expectedValues().stream().anyMatch(expected -> same(actual, expected)));
            case "not in":
                return actuals.stream().noneMatch(actual -> expectedValues().stream().anyMatch(expected -> same(actual, expected)));
            case ">":
                return actuals.stream().anyMatch(actual -> compare(actual, value) > 0);
            case ">=":
                return actuals.stream().anyMatch(actual -> compare(actual, value) >= 0);
            case "<":
                return actuals.stream().anyMatch(actual -> compare(actual, value) < 0);
            case "<=":
                return actuals.stream().anyMatch(actual -> compare(actual, value) <= 0);
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private static void collect(DynamicObject object, String path, List<Object> actuals) {
        int dot = path.indexOf('.');
        if (dot > 0 && object.getDynamicObjectType().getCollectionType(path.substring(0, dot)) != null) {
            for (DynamicObject row : object.getDynamicObjectCollection(path.substring(0, dot))) {
                collect(row, path.substring(dot + 1), actuals);
            }
            return;
        }
        Object actual = object.getDynamicObjectType().getReferenceTarget(path) != null ? object.get(path + "_id") : object.get(path);
        if (actual instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) actual).forEach(row -> actuals.add(row.getPkValue()));
        } else {
            actuals.add(actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual);
        }
    }

    private List<Object> expectedValues() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> longs = new ArrayList<>();
            Arrays.stream((long[]) value).forEach(longs::add);
            return longs;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof Number && (actual == null || actual instanceof Number)) {
            return (actual == null ? 0L : ((Number) actual).doubleValue()) == ((Number) expected).doubleValue();
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        return Objects.equals(actual, expected) || String.valueOf(actual).equals(String.valueOf(expected));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null ? (expected == null ? 0 : -1) : 1;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        return ((Comparable) String.valueOf(actual)).compareTo(String.valueOf(expected));
    }
}
