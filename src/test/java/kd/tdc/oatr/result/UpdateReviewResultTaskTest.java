/*
 * Runs UpdateReviewResultTask once over a prepared set of 1001 review results and checks the
 * back-fill. Each result is expected to get the admin org of the review object with the same
 * talent file. Its isdefaultmap flag should be true exactly when its map key is the default map's.
 * After success the linked job and schedule must be disabled. On failure the expectation is
 * reversed: every page's changes are undone and both stay enabled.
 */
package kd.tdc.oatr.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.task.UpdateReviewResultTask;

class UpdateReviewResultTaskTest extends StoreTestBase {

    /**
     * Of the 1001 results, one row is saved separately and the other 1000 are saved in the loop.
     */
    private static final int RESULTS = 1001;

    private long orgA;
    private long orgB;
    private long talentFileA;
    private long talentFileB;
    private long talentFileWithoutObject;
    private String defaultMapKey;
    private long jobId;
    private long scheduleId;
    private long lastResultId;

    // more than one page of results to back-fill: two talent files with review objects, one without, one default map
    private UpdateReviewResultTask taskWithResults() {
        DynamicObject activity = save("oatr_reviewactivity", "number", "RA-1");
        // The first map row is the default; the second is not. Both keys are read after the save.
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("isdefaultmap", true);
        activity.getDynamicObjectCollection("talentmapentry").addNew();
        long activityId = new HRBaseServiceHelper("oatr_reviewactivity").saveOne(activity).getLong("id");
        defaultMapKey = activity.getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        String otherMapKey = activity.getDynamicObjectCollection("talentmapentry").get(1).getString("id");
        orgA = save("bos_org").getLong("id");
        orgB = save("bos_org").getLong("id");
        talentFileA = save("tdcs_talentfile").getLong("id");
        talentFileB = save("tdcs_talentfile").getLong("id");
        talentFileWithoutObject = save("tdcs_talentfile").getLong("id");
        save("oatr_reviewobject", "reviewactivity", activityId, "talentfile", talentFileA, "adminorg", orgA);
        save("oatr_reviewobject", "reviewactivity", activityId, "talentfile", talentFileB, "adminorg", orgB);
        // This talent file has no review object, so the row is expected to keep admin org 0 after
        // the run.
        save("tdcs_reviewresult", "activityid", activityId, "talentfile", talentFileWithoutObject, "mapkey", defaultMapKey);
        for (int i = 1; i < RESULTS; i++) {
            // Even i goes to file A and odd i to file B; multiples of 3 use the default map. For
            // example, i = 6 gives A on the default map, i = 3 gives B on the default map, and i =
            // 1 gives B on the other map. All loop rows start with admin org 0.
            lastResultId = save("tdcs_reviewresult", "activityid", activityId, "talentfile", i % 2 == 0 ? talentFileA : talentFileB,
                    "mapkey", i % 3 == 0 ? defaultMapKey : otherMapKey, "adminorg", 0L).getLong("id");
        }
        jobId = save("sch_job", "enable", true).getLong("id");
        scheduleId = save("sch_schedule", "enable", true).getLong("id");
        UpdateReviewResultTask task = new UpdateReviewResultTask();
        // The task finds its job and schedule through this sch_task record, which is why they can
        // be checked afterwards.
        task.setTaskId(save("sch_task", "job", jobId, "schedule", scheduleId).getString("id"));
        return task;
    }

    @Test
    void executeBackfillsEveryPageThenDisablesJobAndSchedule() {
        UpdateReviewResultTask task = taskWithResults();

        task.execute(RequestContext.get(), new HashMap<>());

        DynamicObject[] results = new HRBaseServiceHelper("tdcs_reviewresult").query("*", null);
        assertEquals(RESULTS, results.length);
        for (DynamicObject result : results) {
            long talentFileId = result.getLong("talentfile.id");
            // Files A and B map to orgs A and B; the file without a review object maps to 0.
            long expectedOrg = talentFileId == talentFileA ? orgA : talentFileId == talentFileB ? orgB : 0L;
            assertEquals(expectedOrg, result.getLong("adminorg.id"));
            assertEquals(defaultMapKey.equals(result.getString("mapkey")), result.getBoolean("isdefaultmap"));
        }
        // the last row lies on the second page
        assertTrue(load("tdcs_reviewresult", lastResultId).getLong("adminorg.id") != 0L);
        assertFalse(load("sch_job", jobId).getBoolean("enable"));
        assertFalse(load("sch_schedule", scheduleId).getBoolean("enable"));
    }

    @Test
    void failureOnSecondPageRollsBackEveryPageAndKeepsTaskEnabled() {
        UpdateReviewResultTask task = taskWithResults();
        // a result whose activity id is no number cannot be read on the second page
        save("tdcs_reviewresult", "activityid", "RA-1", "talentfile", talentFileA, "mapkey", defaultMapKey);

        // The parse error is expected to propagate out of execute rather than being swallowed.
        assertThrows(NumberFormatException.class, () -> task.execute(RequestContext.get(), new HashMap<>()));

        // Every row, including those on the first page, must still hold its initial values.
        for (DynamicObject result : new HRBaseServiceHelper("tdcs_reviewresult").query("*", null)) {
            assertEquals(0L, result.getLong("adminorg.id"));
            assertFalse(result.getBoolean("isdefaultmap"));
        }
        assertTrue(load("sch_job", jobId).getBoolean("enable"));
        assertTrue(load("sch_schedule", scheduleId).getBoolean("enable"));
    }
}
