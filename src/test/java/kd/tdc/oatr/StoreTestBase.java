package kd.tdc.oatr;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Empties the in-memory store and sets the current user before each test; saves and loads rows tersely.
 */
public abstract class StoreTestBase {

    protected static final long CURRENT_USER_ID = 9001L;

    @BeforeEach
    void resetStore() {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(CURRENT_USER_ID);
    }

    /**
     * Saves a new row of the entity from name/value pairs and returns it with its id.
     */
    protected static DynamicObject save(String entityName, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return helper.saveOne(row);
    }

    protected static DynamicObject load(String entityName, Object id) {
        return new HRBaseServiceHelper(entityName).queryOne("*", id);
    }
}
