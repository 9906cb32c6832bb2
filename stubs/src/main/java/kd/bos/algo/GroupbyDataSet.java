// Stand-in for the host platform's grouped data set, for running here: counts rows per group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {

    private final List<Row> rows;

    private final String[] groupFields;

    private String countAlias;

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet count(String alias) {
        this.countAlias = alias;
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Integer> counts = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : groupFields) {
                key.add(row.get(field));
            }
            counts.merge(key, 1, Integer::sum);
        }
        List<Row> result = new ArrayList<>();
        counts.forEach((key, count) -> {
            DynamicObject columns = new DynamicObject(new DynamicObjectType("groupby"));
            for (int i = 0; i < groupFields.length; i++) {
                columns.set(groupFields[i], key.get(i));
            }
            if (countAlias != null) {
                columns.set(countAlias, count);
            }
            result.add(new Row(columns));
        });
        return new DataSet(result);
    }
}
