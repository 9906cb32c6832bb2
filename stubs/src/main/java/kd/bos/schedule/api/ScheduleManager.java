// Stand-in for the host platform's schedule manager, for running here: jobs (sch_job) and schedules (sch_schedule) in the store, with enable flags.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ScheduleManager {

    public void disableJob(String jobId) {
        disable("sch_job", jobId);
    }

    public void disableSchedule(String scheduleId) {
        disable("sch_schedule", scheduleId);
    }

    private static void disable(String entityName, String id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject row = helper.queryOne("enable", Long.valueOf(id));
        if (row != null) {
            row.set("enable", Boolean.FALSE);
            helper.saveOne(row);
        }
    }
}
