// Stand-in for the host platform's database, for running here: one in-memory store, per entity name the rows kept as copies.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class MemoryStore {

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

    private MemoryStore() {
    }

    /**
     * 清空存储
     */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /**
     * Ids here come from one counter that starts after 100000 for the life of the process, and
     * clear() does not reset it; the platform's id service keeps ids unique across processes.
     */
    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    /**
     * 满足条件的完整对象（副本）
     */
    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            if (matches(stored, filters)) {
                result.add(copyOut(stored));
            }
        }
        sort(result, orderBy);
        return result;
    }

    /**
     * 平铺查询：每个对象一行，所选字段在分录中时每个分录行一行，列名为所选字段串，引用为id
     */
    public static synchronized List<DynamicObject> queryFlat(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int limit) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                fields.add(field.trim());
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            if (!matches(stored, filters)) {
                continue;
            }
            String entry = null;
            for (String field : fields) {
                String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
                if (stored.getDynamicObjectType().getCollectionType(head) != null
                        || stored.values.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                    break;
                }
            }
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : new ArrayList<>(stored.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
                row.getDataEntityState().setFromDatabase(true);
                for (String field : fields) {
                    boolean inEntry = entry != null && field.startsWith(entry + ".");
                    DynamicObject source = inEntry ? entryRow : stored;
                    String path = inEntry ? field.substring(entry.length() + 1) : field;
                    row.values.put(field, source == null ? null : column(source, path));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return limit >= 0 && rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
    }

    public static synchronized DynamicObject load(String entityName, Object pk) {
        Long id = DynamicObject.idOf(pk);
        DynamicObject stored = id == null ? null : table(entityName).get(id);
        return stored == null ? null : copyOut(stored);
    }

    static synchronized DynamicObject loadReference(String entityName, Long id) {
        DynamicObject stored = table(entityName).get(id);
        if (stored != null) {
            return copyOut(stored);
        }
        DynamicObject reference = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        reference.values.put("id", id);
        return reference;
    }

    /**
     * 按id新增或更新；id为空或0时分配新id（分录行亦然），id写回传入的对象
     */
    public static synchronized void save(String entityName, DynamicObject[] objects) {
        Map<Long, DynamicObject> table = table(entityName);
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityName);
        for (DynamicObject object : objects) {
            if (object == null) {
                continue;
            }
            long id = assignIds(object);
            DynamicObject normalized = copyIn(object, type);
            DynamicObject stored = table.get(id);
            if (stored == null) {
                table.put(id, normalized);
            } else {
                stored.values.putAll(normalized.values);
            }
        }
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        Map<Long, DynamicObject> table = table(entityName);
        int before = table.size();
        table.values().removeIf(stored -> matches(stored, filters));
        return before - table.size();
    }

    /**
     * 当前全部数据的副本，供事务回滚
     */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, table) -> {
            Map<Long, DynamicObject> tableCopy = new LinkedHashMap<>();
            table.forEach((id, stored) -> tableCopy.put(id, copyOut(stored)));
            copy.put(name, tableCopy);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    private static boolean matches(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object column(DynamicObject source, String path) {
        if ("id".equals(path)) {
            return source.values.get("id");
        }
        Object value = source.getDynamicObjectType().getReferenceTarget(path) != null
                ? DynamicObject.idOf(source.values.get(path)) : source.get(path);
        if (value instanceof DynamicObject) {
            return DynamicObject.idOf(value);
        }
        return value instanceof ILocaleString ? value.toString() : value;
    }

    private static long assignIds(DynamicObject object) {
        Long id = DynamicObject.idOf(object.values.get("id"));
        if (id == null || id == 0L) {
            id = IDS.incrementAndGet();
            object.values.put("id", id);
        }
        for (Object value : object.values.values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::assignIds);
            }
        }
        return id;
    }

    private static DynamicObject copyIn(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        source.values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = type.getCollectionType(name);
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rowType != null ? rowType : rows.getDynamicObjectType());
                rows.forEach(row -> rowsCopy.add(copyIn(row, rowsCopy.getDynamicObjectType())));
                copy.values.put(name, rowsCopy);
            } else if (value instanceof DynamicObject) {
                copy.values.put(name, DynamicObject.idOf(value));
            } else if (value instanceof ILocaleString) {
                copy.values.put(name, value.toString());
            } else {
                copy.values.put(name, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        });
        return copy;
    }

    private static DynamicObject copyOut(DynamicObject stored) {
        DynamicObject copy = new DynamicObject(stored.getDynamicObjectType());
        copy.getDataEntityState().setFromDatabase(true);
        stored.values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> rowsCopy.add(copyOut(row)));
                copy.values.put(name, rowsCopy);
            } else {
                copy.values.put(name, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        });
        return copy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) row.get(words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }
}
