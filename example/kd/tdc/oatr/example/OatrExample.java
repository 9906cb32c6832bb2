/*
 * Builds one linked data set and then drives two pieces of business code over it. The ids from
 * each save feed the next: orgs feed the talent file, the activity's talent-map entry key feeds
 * the review object, the review result and the calibration session. The backfill task therefore
 * runs only after every row it may read exists. The calibration-map extension is then called with
 * a nested map. Because that method returns nothing, the program reads what it added back out of
 * the same map objects it passed in.
 */
package kd.tdc.oatr.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.tdc.oatr.onlinecalibrate.IOnlineCalibrationMapExtService;
import kd.tdc.oatr.bussiness.extpoint.test.OnlineCalibrationMapExtServiceImpl;
import kd.tdc.oatr.bussiness.task.UpdateReviewResultTask;

/**
 * Plays the host platform once: sets the current user, saves a small data set into the stand-in store,
 * runs the review-result backfill task the way the scheduler does, calls the calibration-map extension
 * through its interface, and prints what came back.
 */
public class OatrExample {

    public static void main(String[] args) {
        // The current user is set on the request context before any row is written, and this same
        // context object is later handed to the task's execute.
        RequestContext.get().setCurrUserId(1001L);

        // Orgs, a person with a talent file, an activity with one default talent map.
        long rootOrg = save("bos_org", "number", "G", "name", "Group").getLong("id");
        // The parent field makes Sales a child of the Group org. Its id is the value printed
        // beside the review result's adminorg later, so the two can be compared.
        long salesOrg = save("bos_org", "number", "S", "name", "Sales", "parent", rootOrg).getLong("id");
        long person = save("hrpi_person", "number", "P001", "name", "Li Lei").getLong("id");
        // The talent file ties the person to the Sales org; the review object and the review
        // result both point at this file.
        long talentFile = save("tdcs_talentfile", "number", "P001", "name", "Li Lei", "person", person, "adminorg", salesOrg).getLong("id");
        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity").generateEmptyDynamicObject();
        activity.set("number", "RA-2026");
        activity.set("name", "2026 talent review");
        activity.set("activitystatus", "B");
        // The entry is added before the activity is saved, so it is stored as part of the same
        // saveOne.
        DynamicObject talentMap = activity.getDynamicObjectCollection("talentmapentry").addNew();
        talentMap.set("mapname", "Performance / Potential");
        talentMap.set("isdefaultmap", Boolean.TRUE);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(activity);
        // The key is taken after the save and turned into a string. It is the shared value matched
        // by the review object's map-before entry, the review result's mapkey and the session's
        // talentmap.
        String mapKey = String.valueOf(talentMap.getPkValue());

        // The person's review object, with the position it had when calibration began.
        DynamicObject reviewObject = new HRBaseServiceHelper("oatr_reviewobject").generateEmptyDynamicObject();
        reviewObject.set("reviewactivity", activity.getPkValue());
        reviewObject.set("talentfile", talentFile);
        reviewObject.set("person", person);
        reviewObject.set("adminorg", salesOrg);
        // The map-before entry is keyed by the same talent-map key.
        // OnlineCalibrationDomainService.getCalibrateResultBefore picks such an entry by comparing
        // mapbeforekey with the session's map key.
        DynamicObject mapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore").addNew();
        mapBefore.set("mapbeforekey", mapKey);
        mapBefore.set("mapbeforevalue", "2-Core talent");
        new HRBaseServiceHelper("oatr_reviewobject").saveOne(reviewObject);

        // A review result still waiting for its admin org, and the scheduled task that backfills it.
        long resultId = save("tdcs_reviewresult", "activityid", activity.getPkValue(), "talentfile", talentFile,
                "mapkey", mapKey, "adminorg", 0L).getLong("id");
        long job = save("sch_job", "enable", Boolean.TRUE).getLong("id");
        long schedule = save("sch_schedule", "enable", Boolean.TRUE).getLong("id");
        // The task row references both the job and the schedule. Its id, as a string, is what
        // setTaskId receives.
        long task = save("sch_task", "job", job, "schedule", schedule).getLong("id");

        UpdateReviewResultTask updateReviewResultTask = new UpdateReviewResultTask();
        updateReviewResultTask.setTaskId(String.valueOf(task));
        // The task runs with an empty parameter map.
        updateReviewResultTask.execute(RequestContext.get(), new HashMap<>());

        // Only adminorg and isdefaultmap are queried, and the org is read through its id subfield.
        DynamicObject result = new HRBaseServiceHelper("tdcs_reviewresult").queryOne("adminorg,isdefaultmap", resultId);
        System.out.println("review result " + resultId + ": adminorg=" + result.getLong("adminorg.id")
                + " (Sales org " + salesOrg + "), isdefaultmap=" + result.getBoolean("isdefaultmap"));
        // The job and schedule are reloaded with every field so their enable flags reflect
        // whatever the task stored.
        System.out.println("backfill job enabled=" + load("sch_job", job).getBoolean("enable")
                + ", schedule enabled=" + load("sch_schedule", schedule).getBoolean("enable"));

        // A calibration session on that map with the person's online calibration row.
        long session = save("oatr_calibratesession", "name", "Sales calibration", "reviewactivity", activity.getPkValue(),
                "talentmap", mapKey, "calibratestatus", "B").getLong("id");
        // This links the online calibration row to the session, the person, the review object and
        // the activity, so it can be found from the session id given in the map below.
        save("oatr_onlinecalibration", "calibratesession", session, "person", person,
                "reviewobject", reviewObject.getPkValue(), "reviewactivity", activity.getPkValue());

        // The maps nest as mapData.data.talentMapInfo.gridPersonInfo[ ].personInfo[ ], and each
        // person entry holds a personId and a calibratePath with before and after cards.
        Map<String, Object> personInfo = new HashMap<>();
        personInfo.put("personId", String.valueOf(person));
        Map<String, Object> calibratePath = new HashMap<>();
        calibratePath.put("beforeCard", "Core talent(2)");
        calibratePath.put("afterCard", "Star(1)");
        personInfo.put("calibratePath", calibratePath);
        List<Map<String, Object>> personInfos = new ArrayList<>();
        personInfos.add(personInfo);
        Map<String, Object> grid = new HashMap<>();
        grid.put("personInfo", personInfos);
        List<Map<String, Object>> grids = new ArrayList<>();
        grids.add(grid);
        Map<String, Object> talentMapInfo = new HashMap<>();
        talentMapInfo.put("gridPersonInfo", grids);
        Map<String, Object> data = new HashMap<>();
        // The session id is passed as a string, as personId is above.
        data.put("calibrateSessionId", String.valueOf(session));
        data.put("talentMapInfo", talentMapInfo);
        Map<String, Object> mapData = new HashMap<>();
        mapData.put("data", data);

        IOnlineCalibrationMapExtService extService = new OnlineCalibrationMapExtServiceImpl();
        extService.modifyCalibrationMapData(mapData);
        // If the extension added no postLevelMap key, HashMap.get returns null and the line prints
        // "postLevelMap=null"; the same holds for calibrateImg below.
        System.out.println("postLevelMap=" + data.get("postLevelMap"));
        System.out.println("calibrateImg=" + personInfo.get("calibrateImg"));
    }

    /**
     * The arguments alternate field name and value: save("bos_org", "number", "G", "name",
     * "Group") sets number=G and name=Group. An odd count throws ArrayIndexOutOfBoundsException at
     * i + 1, and a non-String name throws ClassCastException. The saved object is returned so
     * callers can read its id.
     */
    private static DynamicObject save(String entityName, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return helper.saveOne(row);
    }

    /**
     * The "*" field list loads every field of the row with that id.
     */
    private static DynamicObject load(String entityName, long id) {
        return new HRBaseServiceHelper(entityName).queryOne("*", id);
    }
}
