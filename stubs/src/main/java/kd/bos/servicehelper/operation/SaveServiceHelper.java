// Stand-in for the host platform's save operation, for running here: saves into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

    public static OperationResult saveOperate(String entityName, DynamicObject[] objects, OperateOption option) {
        MemoryStore.save(entityName, objects);
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }
}
