// Stand-in for the host platform's metadata service, for running here: entity types read from the project's entity-metadata.json.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/entity-metadata.json")) {
            JsonNode entities = new ObjectMapper().readTree(in);
            entities.fields().forEachRemaining(entity -> {
                MainEntityType type = new MainEntityType(entity.getKey());
                addFields(type, entity.getValue());
                TYPES.put(entity.getKey(), type);
            });
        } catch (IOException e) {
            throw new IllegalStateException("entity-metadata.json cannot be read", e);
        }
    }

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    /**
     * 字符串为引用，单元素数组为多选基础资料，对象为分录
     */
    private static void addFields(DynamicObjectType type, JsonNode fields) {
        for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode value = field.getValue();
            if (value.isTextual()) {
                type.addReference(field.getKey(), value.asText());
            } else {
                DynamicObjectType rowType = new DynamicObjectType(field.getKey());
                if (value.isArray()) {
                    rowType.addReference("fbasedataid", value.get(0).asText());
                } else {
                    addFields(rowType, value);
                }
                type.addCollection(field.getKey(), rowType);
            }
        }
    }
}
