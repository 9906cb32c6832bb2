/*
 * Exercises the review activity service against the in-memory store: generating review objects
 * from an activity's person scope and admin orgs, reconciling them when the scope changes,
 * expanding org trees, choosing between init and update, moving reference counts and resetting
 * stale map positions. Results are read back through the query helpers below.
 */
package kd.tdc.oatr.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewPersonScopeConfigApplicationService;

class ReviewActivityApplicationServiceTest extends StoreTestBase {

    private static final String ACTIVITY = "oatr_reviewactivity";
    private static final String OBJECT = "oatr_reviewobject";

    private final ReviewActivityApplicationService service = new ReviewActivityApplicationService();

    private long root;
    private long orgA;
    private long orgB;
    private long superior;
    private long user1;
    private long tf1;
    private long tf2;
    private long tf3;
    private long tf4;

    /**
     * Builds an org tree in which R is the parent of A and C, and A is the parent of B. Four
     * talent files follow: T1 (P1, A, type 1), T2 (B, type 1), T3 (B, type 2) and T4 (C, type 1).
     * Only P1 has a user and a direct superior, S.
     */
    @BeforeEach
    void saveTalentFiles() {
        root = save("bos_org", "name", "R").getLong("id");
        orgA = save("bos_org", "name", "A", "parent", root).getLong("id");
        orgB = save("bos_org", "name", "B", "parent", orgA).getLong("id");
        long orgC = save("bos_org", "name", "C", "parent", root).getLong("id");
        superior = save("hrpi_person", "name", "S").getLong("id");
        long p1 = save("hrpi_person", "name", "P1").getLong("id");
        user1 = save("bos_user", "person", p1).getLong("id");
        save("hrpi_directsuperior", "person", p1, "superior", superior);
        tf1 = talentFile("T1", p1, orgA, "1");
        tf2 = talentFile("T2", save("hrpi_person", "name", "P2").getLong("id"), orgB, "1");
        tf3 = talentFile("T3", save("hrpi_person", "name", "P3").getLong("id"), orgB, "2");
        tf4 = talentFile("T4", save("hrpi_person", "name", "P4").getLong("id"), orgC, "1");
    }

    private static long talentFile(String number, long person, long org, String posType) {
        return save("tdcs_talentfile", "number", number, "name", number + "n", "person", person,
                "affiliateadminorg", org, "adminorg", org, "apositiontype", posType).getLong("id");
    }

    /**
     * Person scope JSON with one filter row, apositiontype equal to the given type; type 1 matches
     * T1, T2 and T4 before any org limit applies.
     */
    private static String scope(String posType) {
        return "{\"filterRows\":[{\"fieldName\":\"apositiontype\",\"compareType\":\"=\",\"values\":[\"" + posType + "\"]}]}";
    }

    /**
     * The activity is not saved here. Its id is drawn from the ORM up front, so objects generated
     * for it can be queried by reviewactivity before the activity itself is stored.
     */
    private DynamicObject newActivity(String scopeJson, long org, boolean includeSub) {
        DynamicObject activity = new HRBaseServiceHelper(ACTIVITY).generateEmptyDynamicObject();
        activity.set("id", ORM.create().genLongIds(ACTIVITY, 1)[0]);
        activity.set("perscopefilter_tag", scopeJson);
        DynamicObject orgEntry = activity.getDynamicObjectCollection("adminorgentry").addNew();
        orgEntry.set("adminorgvid", org);
        orgEntry.set("includesub", includeSub);
        return activity;
    }

    private static DynamicObject[] objects(long activityId) {
        return new HRBaseServiceHelper(OBJECT).query("*", new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }

    private static DynamicObject objectOf(long activityId, long talentFile) {
        // Null when the talent file has no object in the activity.
        return Arrays.stream(objects(activityId)).filter(o -> o.getLong("talentfile.id") == talentFile).findFirst().orElse(null);
    }

    private static List<Long> talentFiles(long activityId) {
        return Arrays.stream(objects(activityId)).map(o -> o.getLong("talentfile.id")).sorted().collect(Collectors.toList());
    }

    private static List<String> messages(DynamicObject reviewObject) {
        // Error types only, one per errormsgentry row; an empty list means the object carries no
        // error.
        return reviewObject.getDynamicObjectCollection("errormsgentry").stream()
                .map(m -> m.getString("errormsgtype")).collect(Collectors.toList());
    }

    /**
     * Saves the scope to the stored activity, since refreshReviewObjectByActivityConfig is passed
     * only the activity id.
     */
    private static void setScope(long activityId, String scopeJson) {
        DynamicObject activity = load(ACTIVITY, activityId);
        activity.set("perscopefilter_tag", scopeJson);
        new HRBaseServiceHelper(ACTIVITY).saveOne(activity);
    }

    /**
     * Setting a review group and saving marks the object as joined, which decides below whether
     * the object is deleted or only flagged when it leaves the scope.
     */
    private static void join(DynamicObject reviewObject, long groupId) {
        reviewObject.set("reviewgroup", groupId);
        new HRBaseServiceHelper(OBJECT).saveOne(reviewObject);
    }

    @Test
    void reviewObjectGenerateBuildsObjectsThenReconcilesThemWhenTheScopeChanges() {
        // Scope type 1 over A with sub-orgs covers A and B, so T1 and T2 qualify; T3 has type 2
        // and T4 sits in C.
        DynamicObject activity = newActivity(scope("1"), orgA, true);
        long activityId = activity.getLong("id");
        service.reviewObjectGenerate(activity);

        assertEquals(List.of(tf1, tf2), talentFiles(activityId));
        DynamicObject first = objectOf(activityId, tf1);
        // A new object starts with status A, the code ObjectStatusEnum gives to UN_IN. It copies
        // its number, user, admin org and direct superior from the talent file and the person.
        assertEquals("A", first.getString("reviewstatus"));
        assertEquals("T1", first.getString("number"));
        assertEquals(user1, first.getLong("user.id"));
        assertEquals(orgA, first.getLong("adminorg.id"));
        assertEquals(superior, first.getDynamicObjectCollection("supereval").get(0).getLong("fbasedataid"));

        // The activity and a group are stored so that the refresh below can find the activity and
        // T1 can be joined.
        new HRBaseServiceHelper(ACTIVITY).saveOne(activity);
        long groupId = save("oatr_reviewgroup", "reviewactivity", activityId).getLong("id");
        join(first, groupId);
        // Type 2 in A and B matches only T3: unjoined T2 is deleted, joined T1 stays with the flag
        // objNotPersonScope, and T3 is added with no group, which reads back as id 0.
        setScope(activityId, scope("2"));
        service.refreshReviewObjectByActivityConfig(activityId);
        assertEquals(List.of(tf1, tf3), talentFiles(activityId));
        assertEquals(List.of("objNotPersonScope"), messages(objectOf(activityId, tf1)));
        assertEquals(0L, objectOf(activityId, tf3).getLong("reviewgroup.id"));

        // Restoring type 1 removes unjoined T3, recreates T2 and clears T1's flag, so
        // reconciliation works in both directions.
        setScope(activityId, scope("1"));
        service.refreshReviewObjectByActivityConfig(activityId);
        assertEquals(List.of(tf1, tf2), talentFiles(activityId));
        assertEquals(List.of(), messages(objectOf(activityId, tf1)));
        assertEquals(2, service.listActivityTalentFilesByPersonScope(activityId).getRight().length);
    }

    @Test
    void noScopeOrNobodyInScopeDeletesNotJoinedAndFlagsJoinedObjects() {
        DynamicObject activity = newActivity(scope("1"), orgA, true);
        long activityId = activity.getLong("id");
        service.reviewObjectGenerate(activity);
        // No group 1 is saved; setting the field is enough here for T1 to count as joined.
        join(objectOf(activityId, tf1), 1L);

        // A fresh activity object reuses the id with scope type 9, which matches no talent file.
        activity = newActivity(scope("9"), orgA, true);
        activity.set("id", activityId);
        service.reviewObjectGenerate(activity);
        // With nobody in scope, unjoined T2 is deleted and joined T1 is kept with the out-of-scope
        // flag.
        assertEquals(List.of(tf1), talentFiles(activityId));
        assertEquals(List.of("objNotPersonScope"), messages(objectOf(activityId, tf1)));

        // With no scope at all, activityConfigPersonScope reports false, and generation leaves the
        // same result as an empty match.
        activity.set("perscopefilter_tag", null);
        assertFalse(service.activityConfigPersonScope(null));
        service.reviewObjectGenerate(activity);
        assertEquals(List.of(tf1), talentFiles(activityId));
        assertEquals(List.of("objNotPersonScope"), messages(objectOf(activityId, tf1)));
    }

    @Test
    void adminOrgsExpandSubOrgsAndTheRootWithSubOrgsMeansNoRestriction() {
        // Including sub-orgs expands A to A and B; without it only A is returned.
        assertEquals(List.of(orgA, orgB), service.getActivityAdminorgIds(newActivity(null, orgA, true)));
        assertEquals(List.of(orgA), service.getActivityAdminorgIds(newActivity(null, orgA, false)));
        // The root with sub-orgs yields an empty list, meaning no org limit, so listTalentFilesIds
        // with an empty list returns every type 1 file: T1, T2 and T4.
        assertEquals(List.of(), service.getActivityAdminorgIds(newActivity(null, root, true)));
        assertEquals(List.of(tf1, tf2, tf4), service.listTalentFilesIds(scope("1"), List.of()));
        // An explicit org list is used as given and is not expanded, so T2 in B is left out when
        // only A is passed.
        assertEquals(List.of(tf1), service.listTalentFilesIds(scope("1"), List.of(orgA)));
    }

    @Test
    void activityTemplateChangeRunInitsNewAndUpdatesOnlyStoredActivitiesWithAChangedTemplateOrContent() {
        List<String> calls = new ArrayList<>();
        BiConsumer<DynamicObject, DynamicObject> init = (a, t) -> calls.add("init");
        BiConsumer<DynamicObject, DynamicObject> update = (a, t) -> calls.add("update");
        DynamicObject activity = newActivity(null, orgA, false);
        // The activity is not yet stored, so it counts as new and init runs.
        service.activityTemplateChangeRun(activity, null, init, update);
        new HRBaseServiceHelper(ACTIVITY).saveOne(activity);
        DynamicObject stored = load(ACTIVITY, activity.getLong("id"));
        // A stored activity with only its name changed runs neither callback.
        stored.set("name", "renamed");
        service.activityTemplateChangeRun(stored, null, init, update);
        // Setting contentchangetime counts as a content change, so update runs; the expected list
        // therefore holds one init followed by one update.
        stored.set("contentchangetime", new Date());
        service.activityTemplateChangeRun(stored, null, init, update);
        assertEquals(List.of("init", "update"), calls);
    }

    @Test
    void saveReviewActivityMovesReferenceCountsAndPrunesRemovedTalentMaps() {
        // tpl2 starts at 3, so its count of 4 after the move shows an increment rather than a
        // fresh value.
        long tpl1 = save("oatr_activitytpl", "activitynum", 0).getLong("id");
        long tpl2 = save("oatr_activitytpl", "activitynum", 3).getLong("id");
        long plan1 = save("oatr_reviewplans", "activitynum", 0).getLong("id");
        long plan2 = save("oatr_reviewplans", "activitynum", 0).getLong("id");
        DynamicObject activity = newActivity(scope("1"), orgA, true);
        long activityId = activity.getLong("id");
        activity.set("activitytemplate", tpl1);
        activity.set("reviewplan", plan1);
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("mapname", "M1");
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("mapname", "M2");
        OperateOption option = OperateOption.create();
        // The first save adds 1 to the chosen template and plan, records the delta per template id
        // in the option, and leaves the activity with a review group.
        service.saveReviewActivity(activity, option);
        assertTrue(service.isExistsReviewGroup(activityId));
        assertEquals(1, load("oatr_activitytpl", tpl1).getInt("activitynum"));
        assertEquals(1, load("oatr_reviewplans", plan1).getInt("activitynum"));
        // Option values are Base64 of UTF-8 JSON mapping each id to its delta, here a single entry
        // of +1 for tpl1.
        assertEquals("{\"" + tpl1 + "\":1}", decode(option.getVariableValue("update_num_flagactivitytemplate")));

        // Storing the activity lets its talent map entries be read back with ids, which the
        // object's map entries and the session then reference.
        new HRBaseServiceHelper(ACTIVITY).saveOne(activity);
        List<String> maps = load(ACTIVITY, activityId).getDynamicObjectCollection("talentmapentry").stream()
                .map(m -> m.getString("id")).collect(Collectors.toList());
        DynamicObject joined = save(OBJECT, "reviewactivity", activityId, "reviewgroup", 1L);
        for (String map : maps) {
            joined.getDynamicObjectCollection("entryentity_map").addNew().set("mapkey", map);
            joined.getDynamicObjectCollection("entryentity_mapbefore").addNew().set("mapbeforekey", map);
        }
        new HRBaseServiceHelper(OBJECT).saveOne(joined);
        long session = save("oatr_calibratesession", "reviewactivity", activityId, "talentmap", maps.get(0)).getLong("id");

        DynamicObject stored = load(ACTIVITY, activityId);
        stored.set("activitytemplate", tpl2);
        stored.set("reviewplan", plan2);
        stored.getDynamicObjectCollection("talentmapentry").remove(0);
        option = OperateOption.create();
        service.saveReviewActivity(stored, option);
        // Old references drop by 1 and new ones rise by 1: tpl1 goes from 1 to 0, tpl2 from 3 to
        // 4, plan1 from 1 to 0 and plan2 from 0 to 1.
        assertEquals(0, load("oatr_activitytpl", tpl1).getInt("activitynum"));
        assertEquals(4, load("oatr_activitytpl", tpl2).getInt("activitynum"));
        assertEquals(0, load("oatr_reviewplans", plan1).getInt("activitynum"));
        assertEquals(1, load("oatr_reviewplans", plan2).getInt("activitynum"));
        String planDeltas = decode(option.getVariableValue("update_num_flagreviewplan"));
        // Both plan deltas sit in one JSON object, and contains is used so that their key order
        // does not matter.
        assertTrue(planDeltas.contains("\"" + plan1 + "\":-1") && planDeltas.contains("\"" + plan2 + "\":1"));
        // The joined object loses the removed map's entries: its first map entry is now the second
        // map and one before-entry remains. The session's map is also cleared.
        DynamicObject pruned = load(OBJECT, joined.getLong("id"));
        assertEquals(maps.get(1), pruned.getDynamicObjectCollection("entryentity_map").get(0).getString("mapkey"));
        assertEquals(1, pruned.getDynamicObjectCollection("entryentity_mapbefore").size());
        assertNull(load("oatr_calibratesession", session).getString("talentmap"));
        assertEquals(1, load(ACTIVITY, activityId).getInt("personnum"));
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    @Test
    void updateReviewObjMapBeforePosResetsOnlyObjectsOlderThanTheContentChange() {
        DynamicObject activity = newActivity(scope("1"), orgA, true);
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("mapname", "M1");
        // Content changed at 2000 ms, so objects modified before that time are out of date.
        activity.set("contentchangetime", new Date(2000L));
        new HRBaseServiceHelper(ACTIVITY).saveOne(activity);
        long activityId = activity.getLong("id");
        String map = load(ACTIVITY, activityId).getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        // Modified at 1000 ms and 3000 ms, one on each side of the content change time.
        DynamicObject older = save(OBJECT, "reviewactivity", activityId, "reviewgroup", 1L, "modifytime", new Date(1000L));
        DynamicObject newer = save(OBJECT, "reviewactivity", activityId, "reviewgroup", 1L, "modifytime", new Date(3000L));
        for (DynamicObject reviewObject : List.of(older, newer)) {
            DynamicObject before = reviewObject.getDynamicObjectCollection("entryentity_mapbefore").addNew();
            before.set("mapbeforekey", "old");
            before.set("mapbeforevalue", "1-Star");
            new HRBaseServiceHelper(OBJECT).saveOne(reviewObject);
        }
        // Only the older object is reset: its before-entry now keys the activity's current map
        // with an empty value, while the newer object keeps the key old.
        service.updateReviewObjMapBeforePos(load(ACTIVITY, activityId));
        DynamicObject reset = load(OBJECT, older.getLong("id")).getDynamicObjectCollection("entryentity_mapbefore").get(0);
        assertEquals(map, reset.getString("mapbeforekey"));
        assertEquals("", reset.getString("mapbeforevalue"));
        assertEquals("old", load(OBJECT, newer.getLong("id")).getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforekey"));
    }

    @Test
    void scopeConfigDecidesFilterKeysAndReviewPersonsFollowTheScope() {
        ReviewPersonScopeConfigApplicationService scopeService = new ReviewPersonScopeConfigApplicationService();
        // Config for adminorg with filter setting 2 and extra fields a,b, and for apositiontype
        // with an empty setting.
        save("oatr_perscopeconfig", "fieldmetadataname", "adminorg", "basefieldfilterconf", "2", "basefieldext", "a,b");
        save("oatr_perscopeconfig", "fieldmetadataname", "apositiontype", "basefieldfilterconf", "");
        assertEquals(2, scopeService.listScopeConfigData().length);
        // Setting 2 expands the field into number, name and each extra field in listed order,
        // while the empty setting leaves the plain key.
        assertEquals(List.of("adminorg.number", "adminorg.name", "adminorg.a", "adminorg.b", "apositiontype"),
                scopeService.getFilterKeys());
        // The same filter is passed both as a list and as a single filter; only T3 has type 2.
        QFilter byType = new QFilter("apositiontype", "=", "2");
        List<Long> persons = Arrays.stream(scopeService.getReviewPersons(List.of(byType), byType, "task"))
                .map(p -> p.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(tf3), persons);
    }
}
