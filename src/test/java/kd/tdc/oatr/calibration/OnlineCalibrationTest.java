/*
 * Exercises online calibration against a store seeded before each test. The seed is an activity
 * with one talent-map entry, a group whose collaborator is the current user, four review objects
 * placed at the same before-position, a waiting session, and a data rule that hides the fourth
 * person. Tests drive the application service through sync, begin, result update and finish, and
 * the form service through validation, error display and saving. Rows are read back with
 * queryOnlineCalibrate, filtered by session or by person. Begin, update and finish act on synced
 * rows, so most tests call syncOnlineCalibrationData first, directly or through begun().
 */
package kd.tdc.oatr.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.tdc.oatr.onlinecalibrate.IOnlineCalibrationMapExtService;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFormService;
import kd.tdc.oatr.bussiness.extpoint.test.OnlineCalibrationMapExtServiceImpl;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;

/**
 * A session of four people (cards: 0 calibrated with a talent pool, 1 not, 2 a 121-character result, 3 outside the data rule).
 */
class OnlineCalibrationTest extends StoreTestBase {

    private final OnlineCalibrationApplicationService app = new OnlineCalibrationApplicationService();
    private final OnlineCalibrationFormService form = new OnlineCalibrationFormService();
    /**
     * Index i ties together personIds[i], reviewObjIds.get(i), the numbers "P00i" and "E00i", and
     * cards[i] in cards(); key(i) turns the id into the String key used by card maps and message
     * maps.
     */
    private final long[] personIds = new long[4];
    private final List<Long> reviewObjIds = new ArrayList<>();
    private long activityId;
    private long sessionId;
    private long groupId;
    /**
     * Id of the activity's only talentmapentry row. It is the key of each before-position and the
     * talent map of every session that newSession creates.
     */
    private String mapKey;

    @BeforeEach
    void makeData() {
        // Activity status "B" is saved here, and the review type name later shows in the "type"
        // label.
        DynamicObject activity = save("oatr_reviewactivity", "number", "RA001", "name", "2024人才盘点", "activitystatus", "B",
                "reviewtype", id(save("oatr_reviewtype", "name", "年度盘点")));
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("mapname", "绩效-潜力");
        // The entry row added just above only reaches the store through this resave.
        activityId = id(resave("oatr_reviewactivity", activity));
        mapKey = activity.getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        DynamicObject group = save("oatr_reviewgroup", "name", "第一组", "reviewactivity", activityId);
        // Making the current user a collaborator of the one group is what lets collaboration data
        // be recorded for it and makes queryOnlineCalibrateReviewTool return this group.
        group.getDynamicObjectCollection("entryentity").addNew().set("collaborator", CURRENT_USER_ID);
        groupId = id(resave("oatr_reviewgroup", group));
        // Four persons, each with a talent file, an employee, and a review object in status "C" in
        // the group, whose before-entry puts them at "5-中坚" under mapKey.
        for (int i = 0; i < 4; i++) {
            personIds[i] = id(save("hrpi_person", "number", "P00" + i, "name", "员工" + i));
            long fileId = id(save("tdcs_talentfile", "person", personIds[i], "employee", id(save("hrpi_employee", "number", "E00" + i))));
            DynamicObject reviewObject = save("oatr_reviewobject", "person", personIds[i], "talentfile", fileId,
                    "reviewactivity", activityId, "reviewgroup", groupId, "reviewstatus", "C");
            // This before-entry is what beginCalibrate copies into calibratebefore, and what
            // finishCalibrate leaves as the final position for a person who was not calibrated.
            DynamicObject before = reviewObject.getDynamicObjectCollection("entryentity_mapbefore").addNew();
            before.set("mapbeforekey", mapKey);
            before.set("mapbeforevalue", "5-中坚");
            reviewObjIds.add(id(resave("oatr_reviewobject", reviewObject)));
        }
        // Status "A" is the only status from which beginCalibrate starts the session, and the null
        // modify time is stored as given.
        sessionId = newSession("一季度校准会", "A", null);
        // The data rule excludes personIds[3] from oatr_onlinecalibration for the current user, so
        // form validation reports card 3 with the data-rule message.
        save("perm_userpermission", "user", CURRENT_USER_ID, "entitynumber", "oatr_onlinecalibration", "permitem", "4715a0df000000ac",
                "datarule_tag", "{\"filterRows\":[{\"fieldName\":\"person.id\",\"compareType\":\"not in\",\"values\":[" + personIds[3] + "]}]}");
    }

    @Test
    void syncMakesOneRowPerReviewObjectAndAnEmptyListClearsThem() {
        // Each synced row takes its person from the review object and its employee through
        // talentfile.employee, as the next asserts check for person 0.
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds, mapKey);
        DynamicObject[] rows = rows();
        assertEquals(4, rows.length);
        assertEquals(personIds[0], rows[0].getLong("person.id"));
        assertEquals(load("oatr_reviewobject", reviewObjIds.get(0)).getLong("talentfile.employee.id"), rows[0].getLong("employee.id"));
        // Resyncing without person 0 removes only that row; the other three keep their primary
        // keys, so rows are not recreated.
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds.subList(1, 4), mapKey);
        assertEquals(List.of(rows[1].getPkValue(), rows[2].getPkValue(), rows[3].getPkValue()),
                Arrays.stream(rows()).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // An empty list leaves the session with no rows at all.
        app.syncOnlineCalibrationData(activityId, sessionId, List.of(), mapKey);
        assertEquals(0, rows().length);
    }

    @Test
    void beginCalibrateStartsOnlyAWaitingSessionAndFillsBefore() {
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds, mapKey);
        // With the session in "C", beginCalibrate changes nothing, so calibratebefore stays "".
        setSession("calibratestatus", "C");
        app.beginCalibrate(Arrays.asList(rows()));
        assertEquals("", rows()[0].getString("calibratebefore"));
        // Back in "A", the same call moves the session to "B" and fills calibratebefore on every
        // row from its review object.
        setSession("calibratestatus", "A");
        app.beginCalibrate(Arrays.asList(rows()));
        assertEquals("B", load("oatr_calibratesession", sessionId).getString("calibratestatus"));
        assertTrue(Arrays.stream(rows()).allMatch(row -> "5-中坚".equals(row.getString("calibratebefore"))));
    }

    @Test
    void updateOnlineCalibrateResultSavesCardsOrAnswersDeleted() {
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds, mapKey);
        // Cards for persons 0 and 1. Card 0 is calibrated, so path "明星(9)" is stored as position
        // "9-明星" with its reason, modifier and pool 777. Card 1 is not calibrated, so its result
        // stays "".
        assertEquals("success", app.updateOnlineCalibrateResult(sessionId, cards(2)));
        DynamicObject row0 = row(0);
        assertEquals(List.of("9-明星", "业绩突出", CURRENT_USER_ID, 777L, ""), List.of(row0.getString("calibrateresult"), row0.getString("calibratereason"),
                row0.getLong("modifier.id"), row0.getDynamicObjectCollection("entryentity_rectalentpool").get(0).getLong("talentpool.id"),
                row(1).getString("calibrateresult")));
        // A card keyed "1" rather than by a synced person id makes the update answer "deleted".
        assertEquals("deleted", app.updateOnlineCalibrateResult(sessionId, Map.of("1", card("明星(9)", true, "x"))));
    }

    @Test
    void finishCalibratePushesFinalPositionsAndFinishesTheSession() {
        begun();
        app.updateOnlineCalibrateResult(sessionId, cards(2));
        // Person 0 gets its calibrated result. Person 1 was not calibrated and keeps "5-中坚" from
        // calibratebefore. The session then ends in "C".
        app.finishCalibrate(Arrays.asList(rows()));
        DynamicObject mapRow = load("oatr_reviewobject", reviewObjIds.get(0)).getDynamicObjectCollection("entryentity_map").get(0);
        assertEquals(List.of(mapKey, "9-明星", sessionId), List.of(mapRow.getString("mapkey"), mapRow.getString("mapvalue"),
                mapRow.getLong("calibratesession.id")));
        assertEquals("5-中坚", load("oatr_reviewobject", reviewObjIds.get(1)).getDynamicObjectCollection("entryentity_map").get(0).getString("mapvalue"));
        assertEquals("C", load("oatr_calibratesession", sessionId).getString("calibratestatus"));
    }

    @Test
    void finishCalibrateEndsASessionWhosePersonHasNoResultNorPositionBefore() {
        // This object has no talent file, group or before-entry, and no result will be set for it.
        long unplaced = id(save("oatr_reviewobject", "person", personIds[0], "reviewactivity", activityId, "reviewstatus", "C"));
        app.syncOnlineCalibrationData(activityId, sessionId, List.of(unplaced), mapKey);
        app.beginCalibrate(Arrays.asList(rows()));
        app.finishCalibrate(Arrays.asList(rows()));
        // The map row is still written, with an empty value, and the session still finishes.
        assertEquals("", load("oatr_reviewobject", unplaced).getDynamicObjectCollection("entryentity_map").get(0).getString("mapvalue"));
        assertEquals("C", load("oatr_calibratesession", sessionId).getString("calibratestatus"));
    }

    @Test
    void validateCalibrateConditionCollectsEachFailedCondition() {
        List<String> going = List.of("B");
        // The result lists an error key for each failed check. An unknown activity id or session
        // id yields only its own key, and a session in "A" when only "B" is allowed yields
        // calibrateStatusError.
        assertEquals(List.of("activityEmptyError"), app.validateCalibrateCondition(1L, sessionId, null, going));
        assertEquals(List.of("sessionEmptyError"), app.validateCalibrateCondition(activityId, 1L, null, going));
        assertEquals(List.of("calibrateStatusError"), app.validateCalibrateCondition(activityId, sessionId, "1", going));
        setSession("talentmap", "1");
        DynamicObject session = load("oatr_calibratesession", sessionId);
        session.getDynamicObjectCollection("organizers").get(0).set("fbasedataid", 1L);
        resave("oatr_calibratesession", session);
        // With the session's talent map set to "1" and its only organizer changed to user 1,
        // allowing status "A" yields talentMapError then organizerError.
        assertEquals(List.of("talentMapError", "organizerError"), app.validateCalibrateCondition(activityId, sessionId, "1", List.of("A")));
    }

    @Test
    void queryCalibrationHistoryListsEarlierFinishedSessionsNewestFirst() {
        // The reference session was modified at 3000. Of the older sessions below, only those in
        // "C" and modified before 3000 ("旧会1" at 1000 and "旧会2" at 2000) should appear. "未完成" is
        // still in "B", and "更晚" was modified later.
        setSession("modifytime", new Date(3000L));
        for (Object[] old : new Object[][]{{"旧会1", 1000L, "C"}, {"旧会2", 2000L, "C"}, {"未完成", 2500L, "B"}, {"更晚", 4000L, "C"}}) {
            long oldSession = newSession((String) old[0], (String) old[2], new Date((Long) old[1]));
            // Each old session gets a row for review object 0 whose result equals the session
            // name, so the calibrateResult of entry 1 reads "旧会1".
            save("oatr_onlinecalibration", "reviewobject", reviewObjIds.get(0), "calibratesession", oldSession, "calibrateresult", old[0]);
        }
        // History is keyed by review object id, and each entry is a map with keys such as
        // sessionName and calibrateResult, newest first.
        List<Map<String, String>> history = app.queryCalibrationHistory(sessionId, mapKey, reviewObjIds).get(reviewObjIds.get(0));
        assertEquals(List.of(2, "旧会2", "旧会1"), List.of(history.size(), history.get(0).get("sessionName"), history.get(1).get("calibrateResult")));
    }

    @Test
    void reviewToolsBeforeResultsAndPositionPathsComeFromTheSession() {
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds, mapKey);
        // All four rows are in one group, so exactly one review tool id comes back.
        assertEquals(List.of(groupId), app.queryOnlineCalibrateReviewTool(sessionId));
        DynamicObject[] reviewObjects = new HRBaseServiceHelper("oatr_reviewobject").loadDynamicObjectArray(reviewObjIds.toArray());
        assertEquals("5-中坚", app.getCalibrateResultBefore(reviewObjects, mapKey).get(reviewObjIds.get(3)));
        // A talent map key with no before-entries gives an empty map, not entries with empty
        // values.
        assertTrue(app.getCalibrateResultBefore(reviewObjects, "1").isEmpty());
        // Path to position trims spaces and moves the parenthesised number to the front, and a
        // path without parentheses gives "". Position to path splits at the first dash only, so
        // "3-A-B" becomes "A-B(3)", and an empty name gives "".
        assertEquals(List.of("9-明星", "", "A-B(3)", ""), List.of(app.transCalibratePathToPosition(" 明星(9) "),
                app.transCalibratePathToPosition("明星"), app.transCalibratePositionToPath("3-A-B"), app.transCalibratePositionToPath("3-")));
    }

    @Test
    void collaborationDataIsRecordedForACollaboratorOnly() {
        // A plugin without an activity id records nothing.
        form.recordCollaborationBusinessData(plugin(null));
        assertEquals(0, businessData().length);
        form.recordCollaborationBusinessData(plugin(activityId));
        // User 1 is no collaborator, so the direct call adds nothing and the single row still
        // belongs to CURRENT_USER_ID.
        RequestContext.get().setCurrUserId(1L);
        app.recordCollaborationBusinessData(activityId);
        assertEquals(List.of(1, CURRENT_USER_ID), List.of(businessData().length, businessData()[0].getLong("user")));
    }

    @Test
    void formRejectsTheLongResultAndThePersonOutsideTheDataRuleSavesTheRestAndShowsLabels() {
        begun();
        AbstractFormPlugin plugin = plugin(activityId);
        // The session is in "B" after begun() and the current user is its organizer, so no
        // condition fails.
        assertTrue(form.validateCalibrate(plugin).isEmpty());
        Map<String, PersonCardInfo> cards = cards(4);
        // Card 2's path has 119 characters plus "(1)", so its position is "1-" plus 119
        // characters, 121 in all, which is over the 120 limit. Card 3 fails the data rule. Cards 0
        // and 1 pass.
        Map<String, String> messages = form.validateCalibratePerson(cards, plugin);
        assertEquals(Map.of(key(2), "字段“校准结果”输入长度超出限定范围[0,120]。", key(3), "你没有“修改”、“在线校准”的数据规则权限，请联系管理员。"), messages);
        form.showValidateResult(messages, plugin);
        FormShowParameter result = view(plugin).getShownForms().get(0);
        // One operation-result form is shown; its title counts the two failed persons, and
        // errorMsg holds one entry for each.
        assertEquals(List.of("bos_operationresult", "2人的校准结果保存失败。", 2), List.of(result.getFormId(),
                result.getCustomParam("title"), ((List<?>) result.getCustomParam("errorMsg")).size()));
        form.updateCalibrationInfo(cards, plugin);
        // Only valid cards are saved: person 0 gets "9-明星", person 1 was not calibrated, and
        // person 2 was rejected.
        assertEquals(List.of("9-明星", "", ""), List.of(row(0).getString("calibrateresult"),
                row(1).getString("calibrateresult"), row(2).getString("calibrateresult")));
        // Saving also records one business-data row for the collaborating current user.
        assertEquals(1, businessData().length);
        form.setReviewActivityInfo(plugin);
        List<String> labels = new ArrayList<>();
        for (String key : new String[]{"name", "number", "type", "activity", "status", "calibratepersonnum", "adjustnum"}) {
            labels.add(((Label) plugin.getControl(key)).getText());
        }
        // Labels show the session name, the activity number, type and name, the text for session
        // status "B", the stored person count 4, and an adjusted count of 1, since only person 0
        // changed position.
        assertEquals(List.of("一季度校准会", "RA001", "年度盘点", "2024人才盘点", "进行中", "4", "1"), labels);
    }

    @Test
    void validatePersonFlagsAMissingOrStoppedObjectAndATooLongReason() {
        begun();
        DynamicObject stopped = load("oatr_reviewobject", reviewObjIds.get(1));
        // Status "D" on object 1 is reported as terminated, while the resync below removes person
        // 0's row, which is reported as no longer existing.
        stopped.set("reviewstatus", "D");
        resave("oatr_reviewobject", stopped);
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds.subList(1, 4), mapKey);
        Map<String, PersonCardInfo> cards = cards(3);
        // Card 2 gets a valid short path, so only its 256-character reason, over the 255 limit, is
        // reported.
        cards.get(key(2)).getCalibratePath().setAfterCard("明星(9)");
        cards.get(key(2)).setReason("理".repeat(256));
        Map<String, String> messages = form.validatePerson(cards, plugin(activityId));
        assertEquals(Map.of(key(0), "P000员工0盘点对象已不存在，无法继续操作。", key(1), "P001员工1盘点对象已终止盘点，请刷新页面。",
                key(2), "字段“校准原因”输入长度超出限定范围[0,255]。"), messages);
    }

    @Test
    void calibrateErrorsShowOneNotificationByPriority() {
        AbstractFormPlugin plugin = plugin(activityId);
        // Each call shows a single notification, with the action name "保存" put into the text. Here
        // the session is still in "A", so the status message appears.
        form.showCalibrateErrorMsg(form.validateCalibrate(plugin), "保存", plugin);
        // With both keys present, the organizer message is shown, not the status one.
        form.showCalibrateErrorMsg(List.of("activityStatusError", "organizerError"), "保存", plugin);
        // sessionEmptyError outranks the status error and shows the data-no-longer-exists message.
        form.showCalibrateErrorMsg(List.of("activityStatusError", "sessionEmptyError"), "保存", plugin);
        assertEquals(List.of("校准会状态必须是“进行中”才能保存。", "只有活动管理员及校准会组织者可操作保存。",
                "数据已不存在，可能被其他人删除了，请刷新页面。"), view(plugin).getErrorNotifications());
        // Without an activity id in the view, validation reports nothing.
        assertTrue(form.validateCalibrate(plugin(null)).isEmpty());
    }

    @Test
    void updateCalibrationInfoRollsBackAndThrowsWhenAStepFails() {
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds, mapKey);
        // A String activity id makes a step of the save fail. The caller gets a KDBizException
        // with the generic save-failure message, and person 0's result stays "".
        KDBizException error = assertThrows(KDBizException.class, () -> form.updateCalibrationInfo(cards(1), plugin("x")));
        assertEquals("保存失败，请稍后再试或联系管理员。", error.getMessage());
        assertEquals("", row(0).getString("calibrateresult"));
    }

    @Test
    void mapExtensionFillsPostLevelsAndCalibrateImages() {
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds, mapKey);
        // Outer maps are HashMaps because the extension writes postLevelMap into data and
        // calibrateImg into the person map; the Map.of maps are only read.
        Map<String, Object> person = new HashMap<>(Map.of("personId", personIds[0], "calibratePath", Map.of("beforeCard", "中坚(5)", "afterCard", "明星(9)")));
        Map<String, Object> data = new HashMap<>(Map.of("calibrateSessionId", sessionId,
                "talentMapInfo", Map.of("gridPersonInfo", List.of(Map.of("personInfo", List.of(person))))));
        IOnlineCalibrationMapExtService extService = new OnlineCalibrationMapExtServiceImpl();
        extService.modifyCalibrationMapData(new HashMap<>(Map.of("data", data)));
        // postLevelMap is keyed by the person id as a String.
        assertEquals(Map.of(key(0), "test copy"), data.get("postLevelMap"));
        // Each image entry joins a prefix with "beforeCard ~ afterCard" taken from the person's
        // calibratePath.
        assertEquals(List.of("calibrateSessionUrl:中坚(5) ~ 明星(9)", "reviewObjectResultUrl:中坚(5) ~ 明星(9)"), person.get("calibrateImg"));
    }

    @Test
    void queryServicesCountAdjustedRowsAndFindSessions() {
        begun();
        long otherSession = newSession("二季度校准会", "C", new Date());
        // This finished session's only row has the same before and result, so it counts as not
        // adjusted and is missing from the count map below.
        save("oatr_onlinecalibration", "calibratesession", otherSession, "calibratebefore", "5-中坚", "calibrateresult", "5-中坚");
        app.updateOnlineCalibrateResult(sessionId, cards(2));
        OnlineCalibrationQueryService onlineQuery = new OnlineCalibrationQueryService();
        assertEquals(Map.of(sessionId, 1), onlineQuery.queryCalibrationSessionAdjustNum(List.of(sessionId, otherSession)));
        CalibrateSessionQueryService sessionQuery = new CalibrateSessionQueryService();
        // Only sessions in "C" on this talent map are listed. The begun session is in "B", so
        // otherSession is the only one.
        DynamicObject[] finished = sessionQuery.listCalibrateSessionByTalentMap(mapKey);
        assertEquals(List.of(1, otherSession), List.of(finished.length, finished[0].getLong("id")));
        // A null status returns both sessions of the activity, while "B" keeps only the begun one.
        assertEquals(2, sessionQuery.getCalibrateSessionByActivityIds(List.of(activityId), null, "reviewactivity").get(activityId).size());
        assertEquals(1, sessionQuery.getCalibrateSessionByActivityIds(List.of(activityId), "B", "reviewactivity").get(activityId).size());
    }

    /**
     * Leaves all four rows synced with calibratebefore filled and the session in "B".
     */
    private void begun() {
        app.syncOnlineCalibrationData(activityId, sessionId, reviewObjIds, mapKey);
        app.beginCalibrate(Arrays.asList(rows()));
    }

    /**
     * Returns the first n of four fixed cards, keyed by person id String. Card 0 is calibrated
     * with pool 777, card 1 is not calibrated, card 2 has a result too long to save, and card 3 is
     * for the person outside the data rule. The array is rebuilt on each call, so maps never share
     * card objects.
     */
    private Map<String, PersonCardInfo> cards(int n) {
        PersonCardInfo[] cards = {card("明星(9)", true, "业绩突出"), card("中坚(5)", false, null),
                card("长".repeat(119) + "(1)", true, "调整"), card("明星(9)", true, "调整")};
        TalentPoolInfo pool = new TalentPoolInfo();
        pool.setId(777L);
        cards[0].setTalentPools(List.of(pool));
        Map<String, PersonCardInfo> map = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Number and name are set because validation messages begin with them, as in
            // "P000员工0".
            cards[i].setPersonNumber("P00" + i);
            cards[i].setPersonName("员工" + i);
            map.put(key(i), cards[i]);
        }
        return map;
    }

    /**
     * Every card starts from before-position "中坚(5)".
     */
    private static PersonCardInfo card(String afterCard, boolean calibrated, String reason) {
        CalibratePath path = new CalibratePath();
        path.setBeforeCard("中坚(5)");
        path.setAfterCard(afterCard);
        PersonCardInfo card = new PersonCardInfo();
        card.setCalibratePath(path);
        card.setCalibrated(calibrated);
        card.setReason(reason);
        return card;
    }

    private long newSession(String name, String status, Date modifyTime) {
        // calibratepersonnum 4 is what the label shows, and a null modifyTime is saved as null.
        DynamicObject session = save("oatr_calibratesession", "name", name, "reviewactivity", activityId, "talentmap", mapKey,
                "calibratestatus", status, "calibratepersonnum", 4, "modifytime", modifyTime);
        // The current user is added as the only organizer, which the organizer checks rely on;
        // resave persists that row.
        session.getDynamicObjectCollection("organizers").addNew().set("fbasedataid", CURRENT_USER_ID);
        return id(resave("oatr_calibratesession", session));
    }

    private void setSession(String field, Object value) {
        DynamicObject session = load("oatr_calibratesession", sessionId);
        session.set(field, value);
        resave("oatr_calibratesession", session);
    }

    private DynamicObject[] rows() {
        // Sorted by id, so order follows creation order of the rows.
        return app.queryOnlineCalibrate("id", new QFilter[]{new QFilter("calibratesession.id", "=", sessionId)});
    }

    private DynamicObject row(int person) {
        // Filters by person alone, across all sessions, and takes the first match; an empty result
        // throws ArrayIndexOutOfBoundsException.
        return app.queryOnlineCalibrate("id", new QFilter[]{new QFilter("person.id", "=", personIds[person])})[0];
    }

    /**
     * activityId is an Object, so tests can pass null or a String as well as a long.
     */
    private AbstractFormPlugin plugin(Object activityId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("calSessionId", sessionId);
        parameter.setCustomParam("activityId", activityId);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(new FormView(parameter));
        return plugin;
    }

    private String key(int person) {
        return String.valueOf(personIds[person]);
    }

    private static DynamicObject[] businessData() {
        // All business-data rows, since the filter is null.
        return new HRBaseServiceHelper("oatr_businessdatalist").query("id", null);
    }

    private static FormView view(AbstractFormPlugin plugin) {
        // The cast exposes the shown forms and error notifications that the asserts read.
        return (FormView) plugin.getView();
    }

    private static DynamicObject resave(String entityName, DynamicObject object) {
        return new HRBaseServiceHelper(entityName).saveOne(object);
    }

    private static long id(DynamicObject object) {
        return object.getLong("id");
    }
}
