// Stand-in for the host platform's ORM, for running here: unique ids from the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return MemoryStore.genLongIds(count);
    }
}
