// Stand-in for the host platform's entity type, for running here: a name, its reference fields and its entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final Map<String, String> references = new HashMap<>();

    private final Map<String, DynamicObjectType> collections = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 引用字段的目标实体，非引用字段为null
     */
    public String getReferenceTarget(String property) {
        return references.get(property);
    }

    /**
     * 分录或多选基础资料的行类型，其他字段为null
     */
    public DynamicObjectType getCollectionType(String property) {
        return collections.get(property);
    }

    public void addReference(String property, String target) {
        references.put(property, target);
    }

    public void addCollection(String property, DynamicObjectType rowType) {
        collections.put(property, rowType);
    }
}
