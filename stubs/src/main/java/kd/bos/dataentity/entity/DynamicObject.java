// Stand-in for the host platform's dynamic entity object, for running here: values by property name; references, entries and multi-select fields follow the entity metadata and the in-memory store.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType dynamicObjectType;

    final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /**
     * 属性名优先，其次按路径经引用取值；x.id 与 x_id 取引用x的id
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            String target = dynamicObjectType.getReferenceTarget(name);
            if (target != null && !(value instanceof DynamicObject)) {
                Long id = idOf(value);
                return id == null || id == 0L ? null : MemoryStore.loadReference(target, id);
            }
            return value;
        }
        DynamicObjectType rowType = dynamicObjectType.getCollectionType(name);
        if (rowType != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            values.put(name, rows);
            return rows;
        }
        if (name.endsWith("_id")) {
            String reference = name.substring(0, name.length() - 3);
            if (values.containsKey(reference) || dynamicObjectType.getReferenceTarget(reference) != null) {
                return idOf(values.get(reference));
            }
        }
        int dot = name.indexOf('.');
        if (dot <= 0) {
            // A name that is neither stored, an entry, an _id alias nor a dotted path gives null
            // in this stub, whereas the platform's object rejects a property its type does not
            // define.
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        if ("id".equals(rest)) {
            Object headValue = values.get(head);
            return headValue instanceof DynamicObjectCollection ? null : idOf(headValue);
        }
        Object headValue = get(head);
        return headValue instanceof DynamicObject ? ((DynamicObject) headValue).get(rest) : null;
    }

    public void set(String name, Object value) {
        String property = name;
        if (name.endsWith("_id") && !values.containsKey(name)
                && dynamicObjectType.getReferenceTarget(name.substring(0, name.length() - 3)) != null) {
            property = name.substring(0, name.length() - 3);
        }
        Object old = values.put(property, value);
        boolean isReference = dynamicObjectType.getReferenceTarget(property) != null;
        boolean changed = isReference || old instanceof DynamicObject || value instanceof DynamicObject
                ? !Objects.equals(idOf(old), idOf(value)) : !Objects.equals(old, value);
        if (dataEntityState.getFromDatabase() && changed) {
            dataEntityState.addBizChangedProperty(isReference ? property + "_id" : property);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = dynamicObjectType.getReferenceTarget(name) != null ? values.get(name) : get(name);
        Long id = idOf(value);
        return id == null ? 0L : id;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(String.valueOf(value));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return String.valueOf(getPkValue());
    }

    /**
     * 引用值（对象或id）的id，空引用为null
     */
    static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
