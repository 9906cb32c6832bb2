/*
 * Places people on the talent-map grids of a review activity, lists the map names and checks each
 * person's dimension values. Every method reads the activity's talentmapentry rows through
 * listTalentMap and parses each row's grid config through getConfig. Position and validation both
 * rely on getSegment, which turns a value into a 1-based axis segment, with 0 meaning off the
 * axis. A null activity gives no maps, so every person then maps to an empty result.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 评审通道-优才地图服务
 * <p>
 * 优才地图分录的网格配置 talentmapconfig_tag 形如
 * {"xaxis":[0,60,80,100],"yaxis":[0,60,80,100],"grids":[{"x":1,"y":1,"number":"9","name":"待提升"}]}：
 * xaxis、yaxis 为横轴（xaxisdim）与纵轴（yaxisdim）维度的升序分段点，维度值 v 落在第 i 段（自1起）即
 * 第 i 点 &lt;= v &lt; 第 i+1 点，末段含终点，首点之前与末点之后的值不在轴上；grids 为第 x 列、第 y 行网格的
 * 编号与名称，人员所在网格写作"编号-名称"。
 */
public class ReviewTalentMapService {

    /**
     * 计算人员在活动各优才地图上的网格位置
     *
     * @param personDimensionData key：人员id、value：map<维度id,value>
     * @param activity 评审活动（含优才地图分录）
     * @return key：人员id、value：map<优才地图分录id,"编号-名称">，维度值不全或不在轴上的地图不含
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData, DynamicObject activity) {
        // Every person gets an entry, even when no map places them.
        Map<String, Map<Long, String>> result = Maps.newHashMap();
        List<DynamicObject> talentMaps = listTalentMap(activity);
        personDimensionData.forEach((personId, dimensionData) -> {
            // A null dimension map counts as no values, so every map is skipped for that person.
            Map<Long, Object> values = dimensionData == null ? Collections.emptyMap() : dimensionData;
            Map<Long, String> positions = Maps.newHashMap();
            for (DynamicObject talentMap : talentMaps) {
                Map<?, ?> config = getConfig(talentMap);
                // With xaxis [0,60,80,100] and a value of 75, the result is column 2; a value of
                // 100 gives column 3.
                int column = getSegment(config.get("xaxis"), values.get(talentMap.getLong("xaxisdim.id")));
                int row = getSegment(config.get("yaxis"), values.get(talentMap.getLong("yaxisdim.id")));
                Object grids = config.get("grids");
                // A zero from either axis means the value is missing, unparseable or outside the
                // axis, and that map is left out for the person.
                if (column == 0 || row == 0 || !(grids instanceof List)) {
                    continue;
                }
                for (Object grid : (List<?>) grids) {
                    Map<?, ?> cell = (Map<?, ?>) grid;
                    // Both sides are compared as Double, so cell coordinates stored as 2, 2.0 or
                    // "2" all match column 2. If several cells match, the last one wins.
                    if (Double.valueOf(column).equals(toNumber(cell.get("x"))) && Double.valueOf(row).equals(toNumber(cell.get("y")))) {
                        // The key is the entry id as a Long and the value is "number-name". A cell
                        // with number 9 and name N gives "9-N".
                        positions.put(talentMap.getLong("id"), cell.get("number") + "-" + cell.get("name"));
                    }
                }
            }
            result.put(personId, positions);
        });
        return result;
    }

    /**
     * 获取优才地图名称信息
     *
     * @param activity 评审活动（含优才地图分录）
     * @return key：优才地图分录id、value：地图名称
     */
    public Map<String, String> getTalentMapNameInfo(DynamicObject activity) {
        // Entry order is kept, and here the keys are entry ids as strings rather than Longs.
        Map<String, String> result = Maps.newLinkedHashMap();
        for (DynamicObject talentMap : listTalentMap(activity)) {
            result.put(talentMap.getString("id"), talentMap.getString("mapname"));
        }
        return result;
    }

    /**
     * 校验维度数据：活动优才地图所用的每个维度，值是否存在（exist）、是否落在用到它的各坐标轴上（onaxis）
     *
     * @param personDimensionData key：人员id、value：map<维度id,value>
     * @param activity 评审活动（含优才地图分录）
     * @return key：人员id、value：map<维度id,map<校验项，校验结果>>
     */
    public Map<String, Map<Long, Map<String, Object>>> validateDimensionData(Map<String, Map<Long, Object>> personDimensionData, DynamicObject activity) {
        // A dimension used by several maps, or on both axes, collects every axis it appears on. A
        // config without that axis adds null, which makes onaxis false.
        Map<Long, List<Object>> axesOfDimension = Maps.newLinkedHashMap();
        for (DynamicObject talentMap : listTalentMap(activity)) {
            Map<?, ?> config = getConfig(talentMap);
            axesOfDimension.computeIfAbsent(talentMap.getLong("xaxisdim.id"), dimId -> new ArrayList<>()).add(config.get("xaxis"));
            axesOfDimension.computeIfAbsent(talentMap.getLong("yaxisdim.id"), dimId -> new ArrayList<>()).add(config.get("yaxis"));
        }
        Map<String, Map<Long, Map<String, Object>>> result = Maps.newHashMap();
        personDimensionData.forEach((personId, dimensionData) -> {
            Map<Long, Object> values = dimensionData == null ? Collections.emptyMap() : dimensionData;
            Map<Long, Map<String, Object>> dimensionResult = Maps.newLinkedHashMap();
            axesOfDimension.forEach((dimensionId, axes) -> {
                Object value = values.get(dimensionId);
                Map<String, Object> checkResult = Maps.newHashMap();
                // exist is false for null or blank values. A non-numeric value such as "abc" still
                // counts as existing, but it is never on any axis.
                checkResult.put("exist", value != null && !String.valueOf(value).trim().isEmpty());
                // onaxis holds only if the value falls inside every axis that uses the dimension.
                checkResult.put("onaxis", axes.stream().allMatch(axis -> getSegment(axis, value) > 0));
                dimensionResult.put(dimensionId, checkResult);
            });
            result.put(personId, dimensionResult);
        });
        return result;
    }

    private List<DynamicObject> listTalentMap(DynamicObject activity) {
        return activity == null ? Collections.emptyList() : activity.getDynamicObjectCollection("talentmapentry");
    }

    private Map<?, ?> getConfig(DynamicObject talentMap) {
        // A null parse result becomes an empty map, so every later get returns null and getSegment
        // yields 0.
        Map<?, ?> config = SerializationUtils.fromJsonString(talentMap.getString("talentmapconfig_tag"), Map.class);
        return config == null ? Collections.emptyMap() : config;
    }

    /**
     * 维度值所在的坐标轴分段（自1起），不在轴上为0
     */
    private int getSegment(Object axis, Object value) {
        Double number = toNumber(value);
        if (!(axis instanceof List) || number == null) {
            return 0;
        }
        List<?> points = (List<?>) axis;
        int last = points.size() - 1;
        // An axis needs at least two points; values below the first point or above the last one
        // are off the axis.
        if (last < 1 || number < toNumber(points.get(0)) || number > toNumber(points.get(last))) {
            return 0;
        }
        int segment = 1;
        // The loop moves right while the value reaches the next point and stops at the last
        // segment, so the top end is inclusive. On [0,60,80,100], 60 gives 2 and 100 gives 3.
        while (segment < last && number >= toNumber(points.get(segment))) {
            segment++;
        }
        return segment;
    }

    private Double toNumber(Object value) {
        // Strings are trimmed before parsing, so " 75 " becomes 75.0. Text that cannot be parsed
        // returns null, which counts as off the axis.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
