/*
 * Tests ReviewTalentMapConfigApplicationService on one activity holding a single 3×3 map, rebuilt
 * before each test. people() supplies two persons: "1" has values on both axis dimensions, and "2"
 * has only a performance value. The tests check cell placement, map names, value validation and
 * the empty results for a missing activity or empty input.
 */
package kd.tdc.oatr.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.application.ReviewTalentMapConfigApplicationService;

class ReviewTalentMapConfigApplicationServiceTest extends StoreTestBase {

    private final ReviewTalentMapConfigApplicationService service = new ReviewTalentMapConfigApplicationService();

    private long performance;
    private long potential;
    private long activityId;
    private long mapId;

    /**
     * 3×3 map: both axes cut at 0/60/80/100; cell (x, y) is numbered x + 3(y - 1) and named "x{x}y{y}".
     */
    @BeforeEach
    void saveActivity() {
        performance = save("oatr_dimension", "name", "绩效").getLong("id");
        potential = save("oatr_dimension", "name", "潜力").getLong("id");
        StringBuilder grids = new StringBuilder();
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x <= 3; x++) {
                // A comma goes before every cell but the first. For x = 3, y = 3 this gives number
                // 3 + 3·2 = 9 and name "x3y3".
                grids.append(grids.length() == 0 ? "" : ",").append(String.format(
                        "{\"x\":%d,\"y\":%d,\"number\":\"%d\",\"name\":\"x%dy%d\"}", x, y, x + 3 * (y - 1), x, y));
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject activity = helper.generateEmptyDynamicObject();
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("mapname", "绩效潜力九宫格");
        map.set("xaxisdim", performance);
        map.set("yaxisdim", potential);
        map.set("talentmapconfig_tag", "{\"xaxis\":[0,60,80,100],\"yaxis\":[0,60,80,100],\"grids\":[" + grids + "]}");
        activityId = helper.saveOne(activity).getLong("id");
        // The map row id, read after the save, is the key of the position and name results.
        mapId = map.getLong("id");
    }

    private Map<String, Map<Long, Object>> people() {
        Map<String, Map<Long, Object>> data = new HashMap<>();
        // Values come as mixed types: Integer 80, String "100", and Double 59.5 below.
        data.put("1", Map.of(performance, 80, potential, "100"));
        data.put("2", Map.of(performance, 59.5));
        return data;
    }

    @Test
    void getTalentMapGridPositionPlacesEachPersonWithBothValuesInOneCell() {
        // Both of person 1's values fall in the top band, giving cell 9, reported as "number-name"
        // under the map id. Since 80 is a cut point, the expected cell shows it is placed in the
        // upper band. Person 2 lacks a potential value and gets an empty map.
        assertEquals(Map.of("1", Map.of(mapId, "9-x3y3"), "2", Map.of()),
                service.getTalentMapGridPosition(people(), activityId));
    }

    @Test
    void getTalentMapNameGivesTheNameOfEachMap() {
        assertEquals(Map.of(String.valueOf(mapId), "绩效潜力九宫格"), service.getTalentMapName(activityId));
    }

    @Test
    void validateDimensionDataReportsMissingAndOffAxisValues() {
        Map<String, Map<Long, Object>> data = people();
        // Person 3 has 120 above the axis end 100 and -1 below its start 0, so both values are
        // expected to be off axis.
        data.put("3", Map.of(performance, 120, potential, -1));
        Map<String, Object> fine = Map.of("exist", true, "onaxis", true);
        Map<String, Object> offAxis = Map.of("exist", true, "onaxis", false);
        assertEquals(Map.of(
                "1", Map.of(performance, fine, potential, fine),
                "2", Map.of(performance, fine, potential, Map.of("exist", false, "onaxis", false)),
                "3", Map.of(performance, offAxis, potential, offAxis)),
                service.validateDimensionData(data, activityId));
    }

    @Test
    void missingActivityOrEmptyInputGivesEmptyResults() {
        assertTrue(service.getTalentMapGridPosition(people(), 0L).isEmpty());
        assertTrue(service.validateDimensionData(Map.of(), activityId).isEmpty());
        // Assumes no activity exists with this id.
        assertTrue(service.getTalentMapName(activityId + 1000).isEmpty());
    }
}
