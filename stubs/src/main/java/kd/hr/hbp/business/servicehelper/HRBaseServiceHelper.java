// Stand-in for the host platform's HR entity service helper, for running here: queries and saves one entity in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * 新的空对象（未保存）
     */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    /**
     * 完整对象，含分录；所选字段只作说明
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /**
     * selectProperties is ignored here, so the whole stored object comes back. The platform loads
     * only the listed properties, so a field left out of the list can read as set here and still
     * be missing there.
     */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        return MemoryStore.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = MemoryStore.query(entityName, filters, null);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * 平铺行：列名为所选字段串，引用为id，所选字段在分录中时每个分录行一行
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return MemoryStore.queryFlat(entityName, selectFields, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.queryFlat(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int limit) {
        List<Row> rows = MemoryStore.queryFlat(entityName, selectFields, filters, orderBy, limit).stream()
                .map(Row::new).collect(Collectors.toList());
        return new DataSet(rows);
    }

    public int count(String entityName, QFilter[] filters) {
        return MemoryStore.query(entityName, filters, null).size();
    }

    public boolean isExists(QFilter[] filters) {
        return !MemoryStore.query(entityName, filters, null).isEmpty();
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return MemoryStore.query(entityName, new QFilter[]{new QFilter("id", "in", pks)}, null).toArray(new DynamicObject[0]);
    }

    /**
     * 按id新增或更新，新id写回对象
     */
    public DynamicObject[] save(DynamicObject[] objects) {
        MemoryStore.save(entityName, objects);
        return objects;
    }

    public DynamicObject saveOne(DynamicObject object) {
        MemoryStore.save(entityName, new DynamicObject[]{object});
        return object;
    }

    public void update(DynamicObject[] objects) {
        MemoryStore.save(entityName, objects);
    }

    public void deleteByFilter(QFilter[] filters) {
        MemoryStore.delete(entityName, filters);
    }
}
