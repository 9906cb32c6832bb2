// Stand-in for the host platform's entity serializer, for running here: JSON through Jackson.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {

    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        return SerializationUtils.toJsonString(value);
    }
}
