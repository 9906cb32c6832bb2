// Stand-in for the host platform's schedule service, for running here: tasks (sch_task: job, schedule) in the store.
package kd.bos.servicehelper.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = new HRBaseServiceHelper("sch_task").queryOne("job,schedule", Long.valueOf(taskId));
        return task == null ? null : new TaskInfo(task.getString("job"), task.getString("schedule"));
    }
}
