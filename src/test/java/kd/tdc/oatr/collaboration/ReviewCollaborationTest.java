/*
 * Tests the review activity service on seeded data: two activities (waiting "A" and going "B"),
 * two groups of the going one, three joined objects, one object in no group, and a data rule that
 * hides O2 from collaborator 2. Tests cover joining talent files into a group, including rollback
 * when a step fails, and recounting and deleting unjoined objects. They also cover saving employee
 * and superior evaluation invitations, grouping objects, and matching collaborators to the objects
 * they may see. The last tests cover business-data records and notification messages. Results are
 * read back straight from the store through HRBaseServiceHelper queries, and each test relies only
 * on the data saved before it.
 */
package kd.tdc.oatr.collaboration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * Joining review objects to groups, evaluation invitations and collaborators, on two groups of a going
 * activity (collaborators 1 and 2, and 3), where collaborator 2 has a data rule that hides object O2.
 */
class ReviewCollaborationTest extends StoreTestBase {

    private final ReviewActivityApplicationService service = new ReviewActivityApplicationService();

    /**
     * Ids saved before each test; notJoinedObj belongs to the going activity but to no group,
     * which several tests use as the unjoined case.
     */
    private long waitingActivity;
    private long goingActivity;
    private long col1;
    private long col2;
    private long col3;
    private long group1;
    private long group2;
    private long obj1;
    private long obj2;
    private long obj3;
    private long notJoinedObj;

    @BeforeEach
    void saveActivitiesGroupsAndObjects() {
        waitingActivity = save("oatr_reviewactivity", "name", "Waiting", "activitystatus", "A").getLong("id");
        goingActivity = save("oatr_reviewactivity", "name", "Going", "activitystatus", "B").getLong("id");
        col1 = save("bos_user", "number", "C1").getLong("id");
        col2 = save("bos_user", "number", "C2").getLong("id");
        col3 = save("bos_user", "number", "C3").getLong("id");
        // group1 has collaborators col1 and col2, and group2 has only col3. obj1 and obj2 name
        // col1 and col2 as their user, which employee invitations use as evaluator.
        group1 = saveGroup(goingActivity, "G1", col1, col2);
        group2 = saveGroup(goingActivity, "G2", col3);
        obj1 = save("oatr_reviewobject", "number", "O1", "reviewactivity", goingActivity, "reviewgroup", group1, "user", col1).getLong("id");
        obj2 = save("oatr_reviewobject", "number", "O2", "reviewactivity", goingActivity, "reviewgroup", group1, "user", col2).getLong("id");
        obj3 = save("oatr_reviewobject", "number", "O3", "reviewactivity", goingActivity, "reviewgroup", group2).getLong("id");
        notJoinedObj = save("oatr_reviewobject", "number", "O4", "reviewactivity", goingActivity).getLong("id");
        // The rule lets col2 see every review object whose number is not "O2".
        save("perm_userpermission", "user", col2, "entitynumber", "oatr_reviewobject", "permitem", "4715a0df000000ac",
                "datarule_tag", "{\"filterRows\":[{\"fieldName\":\"number\",\"compareType\":\"!=\",\"values\":[\"O2\"]}]}");
    }

    @Test
    void generatorReviewObjectJoinsNewAndNotJoinedFilesToTheGroup() {
        long group = saveGroup(waitingActivity, "GW");
        long newFile = talentFile("T1");
        long notJoinedFile = talentFile("T2");
        long notJoined = save("oatr_reviewobject", "talentfile", notJoinedFile, "reviewactivity", waitingActivity,
                "reviewstatus", "A").getLong("id");

        // The pair's left holds files with no object yet, and its right holds files whose object
        // is not yet joined.
        service.generatorReviewObject(Pair.of(List.of(newFile), List.of(notJoinedFile)), waitingActivity, group);

        DynamicObject[] objects = objectsOf(waitingActivity);
        assertEquals(Set.of(newFile, notJoinedFile), Arrays.stream(objects).map(o -> o.getLong("talentfile")).collect(Collectors.toSet()));
        // The not-joined file reuses its existing object rather than getting a second one.
        assertTrue(Arrays.stream(objects).anyMatch(o -> o.getLong("id") == notJoined));
        for (DynamicObject object : objects) {
            assertEquals(group, object.getLong("reviewgroup"));
            // In a waiting activity, joined objects get status "B", and the person count becomes
            // 2.
            assertEquals("B", object.getString("reviewstatus"));
        }
        assertEquals(2, load("oatr_reviewactivity", waitingActivity).getInt("personnum"));
    }

    @Test
    void generatorReviewObjectRollsBackTheNewObjectsWhenTheNotJoinedStepFails() {
        long group = saveGroup(waitingActivity, "GW");
        long newFile = talentFile("T1");
        save("oatr_reviewobject", "talentfile", talentFile("T2"), "reviewactivity", waitingActivity, "reviewstatus", "A");
        // size() reports one element, but reading it throws, so the failure comes after the
        // new-file objects would have been made.
        List<Long> unreadableFileIds = new AbstractList<Long>() {
            @Override
            public Long get(int index) {
                throw new IllegalStateException("talent file ids cannot be read");
            }

            @Override
            public int size() {
                return 1;
            }
        };

        assertThrows(IllegalStateException.class,
                () -> service.generatorReviewObject(Pair.of(List.of(newFile), unreadableFileIds), waitingActivity, group));

        // Only the pre-existing object remains, still in no group and with the person count
        // unchanged, so the new object was rolled back too.
        DynamicObject[] objects = objectsOf(waitingActivity);
        assertEquals(1, objects.length);
        assertEquals(0L, objects[0].getLong("reviewgroup"));
        assertEquals(0, load("oatr_reviewactivity", waitingActivity).getInt("personnum"));
    }

    @Test
    void joiningIntoAGoingActivityLeavesObjectsUncheckedAndOtherActivitiesAlone() {
        long newFile = talentFile("T1");
        long sharedFile = talentFile("T2");
        long going = save("oatr_reviewobject", "talentfile", sharedFile, "reviewactivity", goingActivity).getLong("id");
        long waiting = save("oatr_reviewobject", "talentfile", sharedFile, "reviewactivity", waitingActivity, "reviewstatus", "A").getLong("id");

        service.generatorJoinedReviewObjectByNew(List.of(newFile), goingActivity, group1);
        // The same file has an object in both activities, but only the one in the going activity
        // moves.
        service.generatorJoinedReviewObjectByNotJoined(List.of(sharedFile), goingActivity, group2, "B");

        DynamicObject created = Arrays.stream(objectsOf(goingActivity)).filter(o -> o.getLong("talentfile") == newFile).findFirst().get();
        assertEquals(group1, created.getLong("reviewgroup"));
        // Joining into a going activity gives status "C" to both new and moved objects.
        assertEquals("C", created.getString("reviewstatus"));
        assertEquals(group2, load("oatr_reviewobject", going).getLong("reviewgroup"));
        assertEquals("C", load("oatr_reviewobject", going).getString("reviewstatus"));
        assertEquals(0L, load("oatr_reviewobject", waiting).getLong("reviewgroup"));
        // 5 counts obj1, obj2, obj3, the created object and the moved one.
        assertEquals(5, load("oatr_reviewactivity", goingActivity).getInt("personnum"));
    }

    @Test
    void personNumberAndCleanupCountOnlyTheActivitysJoinedObjects() {
        long otherNotJoined = save("oatr_reviewobject", "reviewactivity", waitingActivity).getLong("id");
        DynamicObject activity = load("oatr_reviewactivity", goingActivity);
        // A stale count of 9 shows the count is recomputed, not incremented.
        activity.set("personnum", 9);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(activity);

        service.updateReviewPersonNumber(goingActivity);
        service.deleteNotJoinedObj(goingActivity);

        // Only the three grouped objects count. notJoinedObj is deleted, but the waiting
        // activity's unjoined object is kept.
        assertEquals(3, load("oatr_reviewactivity", goingActivity).getInt("personnum"));
        assertEquals(Set.of(obj1, obj2, obj3), Arrays.stream(objectsOf(goingActivity)).map(o -> o.getLong("id")).collect(Collectors.toSet()));
        assertTrue(load("oatr_reviewobject", otherNotJoined) != null);
        assertTrue(load("oatr_reviewobject", notJoinedObj) == null);
    }

    @Test
    void inviteEmpFillQuestionSavesOneEvaluationPerObjectForItsOwnUser() {
        OperateOption option = OperateOption.create();

        service.inviteEmpFillQuestion(new DynamicObject[]{load("oatr_reviewobject", obj1), load("oatr_reviewobject", obj2)},
                goingActivity, option);

        DynamicObject[] evals = new HRBaseServiceHelper("oatr_employeeeval").query("*", null);
        // Evaluator is the object's own user: col1 for obj1 and col2 for obj2.
        assertEquals(Map.of(obj1, col1, obj2, col2), Arrays.stream(evals)
                .collect(Collectors.toMap(e -> e.getLong("reviewobject"), e -> e.getLong("evaluator"))));
        for (DynamicObject eval : evals) {
            assertEquals(1010L, eval.getLong("question"));
            assertEquals(CURRENT_USER_ID, eval.getLong("creator"));
            assertEquals(goingActivity, eval.getLong("reviewactivity"));
        }
        // The saved evaluations' ids are written to the option as JSON under evalObjIds.
        assertEquals(idsJson(evals), option.getVariableValue("evalObjIds"));
    }

    @Test
    void inviteSuperiorFillQuestionSavesOneEvaluationPerSelectedSuperior() {
        OperateOption option = OperateOption.create();
        long superior1 = save("bos_user", "number", "S1").getLong("id");
        long superior2 = save("bos_user", "number", "S2").getLong("id");
        long superiorOfUnselected = save("bos_user", "number", "S3").getLong("id");

        service.inviteSuperiorFillQuestion(new DynamicObject[]{load("oatr_reviewobject", obj1)},
                Map.of(obj1, Set.of(superior1, superior2), obj3, Set.of(superiorOfUnselected)), goingActivity, option);

        DynamicObject[] evals = new HRBaseServiceHelper("oatr_superioreval").query("*", null);
        assertEquals(2, evals.length);
        assertEquals(Set.of(superior1, superior2), Arrays.stream(evals).map(e -> e.getLong("evaluator")).collect(Collectors.toSet()));
        for (DynamicObject eval : evals) {
            assertEquals(obj1, eval.getLong("reviewobject"));
            assertEquals(1020L, eval.getLong("question"));
        }
        assertEquals(idsJson(evals), option.getVariableValue("evalObjIds"));
    }

    @Test
    void getGroupReviewObjMapGroupsJoinedObjectsOrWhateverIsGiven() {
        assertEquals(Map.of(group1, List.of(obj1, obj2), group2, List.of(obj3)), service.getGroupReviewObjMap(goingActivity));
        // Given objects, unjoined ones are also grouped, under key 0L; from the activity id, only
        // joined ones appear.
        assertEquals(Map.of(group1, List.of(obj1, obj2), group2, List.of(obj3), 0L, List.of(notJoinedObj)),
                service.getGroupReviewObjMap(objectsOf(goingActivity)));
    }

    @Test
    void collaboratorsGetTheObjectsOfTheirGroupThatTheyMaySee() {
        DynamicObject[] reviewObjs = new ReviewObjectService().listJoinedReviewObjects(goingActivity);
        DynamicObject[] reviewGroups = new ReviewGroupService().getReviewGroupByActivityId(goingActivity);

        // col1 gets both group1 objects, while col2 gets only obj1 because its data rule hides O2.
        assertEquals(Map.of(group1, Map.of(col1, List.of(obj1, obj2), col2, List.of(obj1)), group2, Map.of(col3, List.of(obj3))),
                service.getColReviewObjectList(reviewObjs, reviewGroups, service.getGroupReviewObjMap(reviewObjs)));
        assertEquals(Set.of(col1 + "O1", col1 + "O2", col2 + "O1", col3 + "O3"),
                service.getCollaboratorObjects(reviewObjs, reviewGroups).stream()
                        .map(o -> o.getCollaboratorId() + o.getReviewObjectNumber()).collect(Collectors.toSet()));

        // Selecting collaborator.number lets getCollaboratorObjects fill getCollaboratorNumber, so
        // the pairs read "C1O1" and so on.
        DynamicObject[] groupsWithNumbers = new HRBaseServiceHelper("oatr_reviewgroup").queryOriginalArray(
                "id,entryentity.collaborator,entryentity.collaborator.number", new QFilter[]{new QFilter("reviewactivity", "=", goingActivity)});
        assertEquals(List.of("C1O1", "C1O2", "C2O1", "C3O3"), service.getCollaboratorObjects(reviewObjs, groupsWithNumbers).stream()
                .map(o -> o.getCollaboratorNumber() + o.getReviewObjectNumber()).sorted().collect(Collectors.toList()));
    }

    @Test
    void recordCollaborationBusinessDataKeepsOneRowForACollaboratorOnly() {
        HRBaseServiceHelper businessData = new HRBaseServiceHelper("oatr_businessdatalist");
        // The current user collaborates in no group yet, so nothing is recorded.
        service.recordCollaborationBusinessData(goingActivity);
        assertEquals(0, businessData.query("*", null).length);

        saveGroup(goingActivity, "G3", CURRENT_USER_ID);
        service.recordCollaborationBusinessData(goingActivity);
        // Calling twice still leaves one row for the user and activity.
        service.recordCollaborationBusinessData(goingActivity);

        DynamicObject[] rows = businessData.query("*", null);
        assertEquals(1, rows.length);
        assertEquals(CURRENT_USER_ID, rows[0].getLong("user"));
        assertEquals(goingActivity, rows[0].getLong("reviewactivity"));
    }

    @Test
    void sendMsgNotifyCollaboratorMessagesEveryCollaboratorOfTheGroups() {
        service.sendMsgNotifyCollaborator(new HRBaseServiceHelper("oatr_reviewgroup")
                .query("*", new QFilter[]{new QFilter("reviewactivity", "=", goingActivity)}));

        Map<Long, String> contentByReceiver = messages();
        assertEquals(Set.of(col1, col2, col3), contentByReceiver.keySet());
        // Content names both the activity "Going" and the group "G2".
        assertTrue(contentByReceiver.get(col3).contains("Going") && contentByReceiver.get(col3).contains("G2"));
    }

    @Test
    void sendMsgNotifyCollaboratorWithOldGroupsMessagesOnlyTheAddedCollaborators() {
        DynamicObject oldGroup = load("oatr_reviewgroup", group1);
        DynamicObject changedGroup = load("oatr_reviewgroup", group1);
        changedGroup.getDynamicObjectCollection("entryentity").addNew().set("collaborator", col3);
        DynamicObject newGroup = load("oatr_reviewgroup", group2);

        // group1 only gained col3, so col1 and col2 get nothing. group2 has no old counterpart and
        // messages its collaborator col3, so col3 receives both messages.
        service.sendMsgNotifyCollaborator(new DynamicObject[]{changedGroup, newGroup}, new DynamicObject[]{oldGroup});

        assertEquals(Set.of(col3), messages().keySet());
        assertEquals(2, new HRBaseServiceHelper("msg_message").query("*", null).length);
    }

    /**
     * Each collaborator gets its own entry row with colstatus "A", and with no collaborators the
     * group has no entries.
     */
    private static long saveGroup(long activityId, String name, long... collaborators) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewgroup");
        DynamicObject group = helper.generateEmptyDynamicObject();
        group.set("name", name);
        group.set("reviewactivity", activityId);
        for (long collaborator : collaborators) {
            DynamicObject entry = group.getDynamicObjectCollection("entryentity").addNew();
            entry.set("collaborator", collaborator);
            entry.set("colstatus", "A");
        }
        return helper.saveOne(group).getLong("id");
    }

    private static long talentFile(String number) {
        long person = save("hrpi_person", "number", number).getLong("id");
        // Each talent file gets its own person, whose number matches the file number.
        return save("tdcs_talentfile", "number", number, "name", number, "person", person).getLong("id");
    }

    private static DynamicObject[] objectsOf(long activityId) {
        return new HRBaseServiceHelper("oatr_reviewobject").query("*", new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }

    private static String idsJson(DynamicObject[] objects) {
        return JsonUtils.toString(Arrays.stream(objects).mapToLong(o -> o.getLong("id")).toArray());
    }

    private static Map<Long, String> messages() {
        return Arrays.stream(new HRBaseServiceHelper("msg_message").query("*", null))
                .collect(Collectors.toMap(m -> m.getLong("receiver"), m -> m.getString("content"), (a, b) -> a));
    }
}
