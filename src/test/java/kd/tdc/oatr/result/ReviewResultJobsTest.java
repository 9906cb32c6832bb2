/*
 * Checks review-result jobs and related services of ReviewActivityApplicationService,
 * OnlineCalibrationApplicationService and UpdateHistoryVidService. Each test saves records through
 * the StoreTestBase helpers, calls one or more service methods, and reads the stored rows back to
 * compare them field by field. reviewData builds the shared scene: one activity with two talent
 * maps, a calibration session, an end-status review object and a status "C" object. The result
 * tests use that scene to check which value, session and tag each map's result row takes. addRow
 * only adds rows in memory, so callers follow it with resave to store them and get the id.
 */
package kd.tdc.oatr.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;
import kd.tdc.oatr.bussiness.domain.vid.service.UpdateHistoryVidService;

class ReviewResultJobsTest extends StoreTestBase {

    private final ReviewActivityApplicationService service = new ReviewActivityApplicationService();

    /**
     * These ids and map keys are set only by reviewData, so a test must call it before reading
     * them.
     */
    private long activityId;
    private String defaultMapKey;
    private String otherMapKey;
    private long sessionId;
    private long orgId;
    private long employeeId;
    private long personId;
    private long endObjectId;
    private long goingObjectId;

    // two talent maps; the END object is calibrated on the default map only, the GOING object has a before result
    private void reviewData() {
        DynamicObject activity = save("oatr_reviewactivity", "number", "RA-1", "finishtime", new Date());
        DynamicObject defaultMap = addRow(activity, "talentmapentry", "talentmapconfig_tag", "{map1}", "isdefaultmap", true);
        DynamicObject otherMap = addRow(activity, "talentmapentry", "talentmapconfig_tag", "{map2}", "isdefaultmap", false);
        // Saving again stores the two map rows added after the first save. Their row ids, read
        // after this save, become the map keys that review objects and results refer to.
        activityId = resave("oatr_reviewactivity", activity);
        defaultMapKey = defaultMap.getString("id");
        otherMapKey = otherMap.getString("id");
        sessionId = save("oatr_calibratesession", "reviewactivity", activityId, "talentmapconfig_tag", "{session}").getLong("id");
        orgId = save("bos_org").getLong("id");
        employeeId = save("hrpi_employee").getLong("id");
        long talentFileId = save("tdcs_talentfile", "employee", employeeId).getLong("id");
        personId = save("hrpi_person").getLong("id");
        // Status "E" marks the object whose results are expected to be sent and copied. Its name
        // and number are later replaced by person id in
        // calibrateResultAndReserveTalentUpdatesReachTheReviewObjects.
        DynamicObject endObject = save("oatr_reviewobject", "reviewstatus", "E", "reviewactivity", activityId,
                "talentfile", talentFileId, "adminorg", orgId, "person", personId, "name", "旧名");
        // The default map has both a calibrated value with a session and, below, a before value
        // "2-骨干". The tests expect the calibrated "1-明星" to win on that map. The other map has
        // only the before value "3-中坚", which is expected to be used as its result.
        addRow(endObject, "entryentity_map", "mapkey", defaultMapKey, "mapvalue", "1-明星", "calibratesession", sessionId);
        addRow(endObject, "entryentity_mapbefore", "mapbeforekey", defaultMapKey, "mapbeforevalue", "2-骨干");
        addRow(endObject, "entryentity_mapbefore", "mapbeforekey", otherMapKey, "mapbeforevalue", "3-中坚");
        endObjectId = resave("oatr_reviewobject", endObject);
        // Status "C" with only a before value; every test here expects it to produce no result
        // rows.
        DynamicObject goingObject = save("oatr_reviewobject", "reviewstatus", "C", "reviewactivity", activityId,
                "talentfile", save("tdcs_talentfile").getLong("id"));
        addRow(goingObject, "entryentity_mapbefore", "mapbeforekey", defaultMapKey, "mapbeforevalue", "2-骨干");
        goingObjectId = resave("oatr_reviewobject", goingObject);
    }

    @Test
    void syncReviewResultSendsEndObjectResultsInBatchesOfTwentyActivities() throws InterruptedException {
        reviewData();
        // the activity with results lies in the second batch of 20
        List<Long> activityIds = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            activityIds.add(save("oatr_reviewactivity").getLong("id"));
        }
        activityIds.add(activityId);
        // The 21 ids are split so that the last one, the only activity with data, starts a second
        // batch of 20.
        service.syncReviewResult(activityIds);
        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("tdcs_reviewresult");
        // The result rows may appear only after syncReviewResult returns, so the loop polls every
        // 20 ms until two rows exist. After 5 seconds it gives up, and the count assertion below
        // then fails instead of the test hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (resultHelper.query("*", null).length < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Keyed by mapkey; two rows with the same map key would make toMap throw, which also fails
        // the test.
        Map<String, DynamicObject> results = Arrays.stream(resultHelper.query("*", null))
                .collect(Collectors.toMap(row -> row.getString("mapkey"), row -> row));
        assertEquals(2, results.size());
        DynamicObject calibrated = results.get(defaultMapKey);
        // The value "1-明星" is expected to be split at the dash into position number "1" and
        // position name "明星".
        assertEquals("1", calibrated.getString("positionnumber"));
        assertEquals("明星", calibrated.getString("reviewposition"));
        assertEquals(sessionId, calibrated.getLong("sessionid"));
        // The calibrated row takes its tag from the session ("{session}") rather than from its map
        // ("{map1}"). The before-value row below has no session and takes its map's "{map2}".
        assertEquals("{session}", calibrated.getString("gridmap_tag"));
        // The default-map flag is expected as the string "true".
        assertEquals("true", calibrated.getString("isdefaultmap"));
        // The employee is not stored on the review object; it is reached through the object's
        // talent file.
        assertEquals(employeeId, calibrated.getLong("employee"));
        assertEquals(orgId, calibrated.getLong("adminorg.id"));
        DynamicObject before = results.get(otherMapKey);
        assertEquals("3", before.getString("positionnumber"));
        assertEquals("中坚", before.getString("reviewposition"));
        assertNull(before.get("sessionid"));
        assertEquals("{map2}", before.getString("gridmap_tag"));
    }

    @Test
    void updateReviewObjReviewResultAddsResultRowsToEndObjectsOnly() {
        reviewData();
        service.updateReviewObjReviewResult(Collections.singletonList(activityId));
        // Result rows of the end object are keyed by mapkeyres. The same precedence as in the sync
        // test applies: calibrated value on the default map, before value on the other.
        Map<String, DynamicObject> results = load("oatr_reviewobject", endObjectId).getDynamicObjectCollection("entryentity_mapres")
                .stream().collect(Collectors.toMap(row -> row.getString("mapkeyres"), row -> row));
        assertEquals(2, results.size());
        assertEquals("1-明星", results.get(defaultMapKey).getString("mapvalueres"));
        assertEquals(sessionId, results.get(defaultMapKey).getLong("calibratesessionres.id"));
        assertEquals("3-中坚", results.get(otherMapKey).getString("mapvalueres"));
        assertTrue(load("oatr_reviewobject", goingObjectId).getDynamicObjectCollection("entryentity_mapres").isEmpty());
    }

    @Test
    void calibrateResultAndReserveTalentUpdatesReachTheReviewObjects() {
        reviewData();
        long newSessionId = save("oatr_calibratesession").getLong("id");
        // Arguments are the object ids, the new value per object id, the map key to change and the
        // new session. The single map row is expected to be changed in place, so its count stays
        // 1.
        service.updateCalibrateResult(Collections.singletonList(endObjectId), Collections.singletonMap(endObjectId, "4-潜力"),
                defaultMapKey, newSessionId);
        // Both lookups go by person id, which reviewData set only on the end object.
        service.updateReserveTalentNameByPersonId("李雷", personId);
        service.updateReserveTalentNumberByPersonId("P-1", personId);

        DynamicObject object = load("oatr_reviewobject", endObjectId);
        List<DynamicObject> maps = object.getDynamicObjectCollection("entryentity_map");
        assertEquals(1, maps.size());
        assertEquals("4-潜力", maps.get(0).getString("mapvalue"));
        assertEquals(newSessionId, maps.get(0).getLong("calibratesession.id"));
        assertEquals("李雷", object.getString("name"));
        assertEquals("P-1", object.getString("number"));
    }

    @Test
    void syncRecommendTalentSavesNormalisedRecommendationsAndReturnsTheAnswer() {
        // Ids arrive as mixed types (String "301", Integer 401, Long 9) and the reason is empty.
        // The assertions below expect org, employee and pool to be stored as Long values 15, 301
        // and 401.
        Map<String, Object> item = Map.of("employee", "301", "recommendintopool", 401, "recommendemp", 9L, "recommendreason", "");
        // Copied into a HashMap because Map.of is immutable and the org key is removed further
        // down.
        Map<String, Object> recommendData = new HashMap<>(Map.of("org", "15", "recommendsource", 7, "data", List.of(item)));

        Map<String, Object> answer = service.syncRecommendTalent(recommendData);

        assertEquals(Boolean.TRUE, answer.get("success"));
        DynamicObject[] saved = new HRBaseServiceHelper("talp_talentrecommend").query("*", null);
        assertEquals(1, saved.length);
        assertEquals(15L, saved[0].get("org"));
        assertEquals(301L, saved[0].get("employee"));
        assertEquals(401L, saved[0].get("recommendintopool"));
        // The answer's data list is expected to carry the saved row's primary key as "id" for each
        // sent item.
        assertEquals(saved[0].getPkValue(), ((List<Map<String, Object>>) answer.get("data")).get(0).get("id"));
        // malformed input reaches the caller instead of an empty answer
        recommendData.remove("org");
        assertThrows(NullPointerException.class, () -> service.syncRecommendTalent(recommendData));
    }

    @Test
    void syncOnlineCalibrationRecommendTalentSendsEachRecommendedPool() {
        long createOrgId = save("bos_org").getLong("id");
        // The recommendation's org is expected to be the activity's creating org, not any field of
        // the calibration record.
        long reviewActivityId = save("oatr_reviewactivity", "createorg", createOrgId).getLong("id");
        long poolA = save("tdc_talentpool").getLong("id");
        long poolB = save("tdc_talentpool").getLong("id");
        DynamicObject recommended = save("oatr_onlinecalibration", "reviewactivity", reviewActivityId, "employee", 301L);
        addRow(recommended, "entryentity_rectalentpool", "talentpool", poolA, "reason", "r1");
        addRow(recommended, "entryentity_rectalentpool", "talentpool", poolB, "reason", "r2");
        long recommendedId = resave("oatr_onlinecalibration", recommended);
        // This record has no pool rows, so it is expected to add no recommendation; that is why
        // only two rows are saved below.
        long notRecommendedId = save("oatr_onlinecalibration", "reviewactivity", reviewActivityId, "employee", 302L).getLong("id");

        Map<String, Object> answer = new OnlineCalibrationApplicationService()
                .syncOnlineCalibrationRecommendTalent(List.of(recommendedId, notRecommendedId));

        assertEquals(Boolean.TRUE, answer.get("success"));
        DynamicObject[] saved = new HRBaseServiceHelper("talp_talentrecommend").query("*", null);
        assertEquals(2, saved.length);
        // Reading index 1 and the pool order below both rely on the query returning rows in save
        // order. The recommender is expected to be the current user from StoreTestBase.
        assertEquals(createOrgId, saved[1].get("org"));
        assertEquals(301L, saved[1].get("employee"));
        assertEquals(CURRENT_USER_ID, saved[1].get("recommendemp"));
        assertEquals(Arrays.asList(poolA, poolB), Arrays.stream(saved).map(row -> row.get("recommendintopool")).collect(Collectors.toList()));
    }

    @Test
    void updateHistoryVidPointsFieldsAndEntryFieldsAtTheNewVid() {
        DynamicObject activity = save("oatr_reviewactivity", "adminorg", 11L);
        addRow(activity, "adminorgentry", "adminorgvid", 11L);
        addRow(activity, "adminorgentry", "adminorgvid", 12L);
        long changedId = resave("oatr_reviewactivity", activity);
        long untouchedId = save("oatr_reviewactivity", "adminorg", 13L).getLong("id");

        // The single-DTO form replaces old ids 11 and 14 with 21 in the header field. Id 14
        // matches no record and changes nothing.
        UpdateHistoryVidService.getInstance().updateHistoryVid(new UpdateVidDto("oatr_reviewactivity", "adminorg", Arrays.asList(11L, 14L), 21L));
        // The list form reaches an entry field through the "entry.field" path.
        UpdateHistoryVidService.getInstance().updateHistoryVid(Collections.singletonList(
                new UpdateVidDto("oatr_reviewactivity", "adminorgentry.adminorgvid", Collections.singletonList(11L), 21L)));

        DynamicObject changed = load("oatr_reviewactivity", changedId);
        assertEquals(21L, changed.getLong("adminorg.id"));
        // Only the entry row holding 11 is changed; row order is kept, so the result is [21, 12].
        assertEquals(List.of(21L, 12L), changed.getDynamicObjectCollection("adminorgentry").stream()
                .map(row -> row.getLong("adminorgvid.id")).collect(Collectors.toList()));
        assertEquals(13L, load("oatr_reviewactivity", untouchedId).getLong("adminorg.id"));
    }

    /**
     * Takes name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a name that
     * is not a String throws ClassCastException. The row is added only in memory, so the owner
     * must be saved afterwards.
     */
    private static DynamicObject addRow(DynamicObject owner, String entry, Object... namesAndValues) {
        DynamicObject row = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    private static long resave(String entityName, DynamicObject object) {
        // Stores the object through saveOne and reads the id from the saved object it returns.
        return new HRBaseServiceHelper(entityName).saveOne(object).getLong("id");
    }
}
