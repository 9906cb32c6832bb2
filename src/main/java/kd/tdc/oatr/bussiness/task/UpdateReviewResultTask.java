/*
 * A scheduled task that backfills review result records whose adminorg is 0, setting their admin
 * org and their isdefaultmap flag, then switches off its own job and schedule. Records are read in
 * id order, one page at a time, with the largest id seen so far carried from page to page. For
 * each page, it reads the review activities to find the talent map entries marked as default. It
 * reads the review objects to map each activity and talent file pair to an admin org, then writes
 * both values back and saves the page. All pages share one transaction, and any exception rolls
 * back every page and leaves the schedule enabled.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 更新评审结果任务
 */
public class UpdateReviewResultTask extends AbstractTask {
    private final static Log LOGGER = LogFactory.getLog(UpdateReviewResultTask.class);

    /**
     * Page size for the id-ordered query and the divisor for the batch count; for example, 2500
     * unassigned rows give batchNum 2500/1000+1 = 3.
     */
    private static final int BATCH_MAXIMUM = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // updateReviewResult either returns true or throws, so the task is disabled only after
        // every batch has finished.
        boolean result = this.updateReviewResult();
        if (result) {
            this.disableTask();
        }
    }

    private boolean updateReviewResult() {
        HRBaseServiceHelper reviewResultServiceHelper = new HRBaseServiceHelper("tdcs_reviewresult");
        HRBaseServiceHelper reviewActivityServiceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        HRBaseServiceHelper reviewObjectServiceHelper = new HRBaseServiceHelper("oatr_reviewobject");
        // A result with adminorg 0 has not been backfilled yet; once saved with an org, it no
        // longer matches this filter.
        QFilter adminOrgIdNullFilter = new QFilter("adminorg", "=", 0L);
        int countReviewResult = reviewResultServiceHelper.count("tdcs_reviewresult", new QFilter[]{adminOrgIdNullFilter});
        int updateAllSize = 0;
        // The count is taken once, before any batch runs; an exact multiple such as 2000 rows
        // gives 3 batches, and the last one reads nothing.
        int batchNum = countReviewResult / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateReviewResultTask#countReviewResult: {}, batchNum is {}", countReviewResult, batchNum);
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        // One transaction covers all batches and is closed in the finally block.
        TXHandle txHandle = TX.required("UpdateReviewResultTask.reviewResultTXHandle");

        try {
            for (int i = 0; i < batchNum; ++i) {
                LOGGER.info("UpdateReviewResultTask#({}/{})reviewResult begin", i, batchNum);
                // Used only as an initial capacity for the collections below.
                int size = Math.min(BATCH_MAXIMUM, countReviewResult);
                List<Long> ids = new ArrayList<>(size);
                Set<Long> activityIds = new HashSet<>(size);
                Set<Long> talentFileIds = new HashSet<>(size);

                batchIndex = i;
                // Keyset paging: each batch starts after the largest id the previous batch read,
                // so the query stays cheap and no row is read twice.
                QFilter idFilter = new QFilter("id", ">", maxId);
                // 关闭上一批次的数据集
                if (dataSet != null) {
                    dataSet.close();
                }
                dataSet = reviewResultServiceHelper.queryDataSet("UpdateReviewResultTask.updateReviewResult", "id,activityid,talentfile", new QFilter[]{idFilter, adminOrgIdNullFilter}, "id asc ", BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    ids.add(id);
                    // Rows arrive in ascending id order, so this ends as the last id of the page.
                    maxId = Math.max(id, maxId);
                    activityIds.add(row.getLong("activityid"));
                    talentFileIds.add(row.getLong("talentfile"));
                }
                QFilter filter = new QFilter("id", QCP.in, ids);
                // Reloads the page as full objects so they can be modified and saved; an empty
                // page gives an empty array and is skipped below.
                DynamicObject[] reviewResults = reviewResultServiceHelper.query("isdefaultmap,adminorg,activityid,mapkey,talentfile", new QFilter[]{filter});

                int length = reviewResults.length;
                if (length > 0) {
                    // 获取评审活动
                    DynamicObject[] reviewActivities = reviewActivityServiceHelper.query("adminorg,talentmapentry.isdefaultmap", new QFilter[]{new QFilter("id", QCP.in, activityIds)});
                    List<String> defaultMapIds =new ArrayList<>(reviewActivities.length);
                    if(reviewActivities.length > 0){
                        // Gathers the primary keys of every talent map entry flagged isdefaultmap,
                        // across all activities in the batch, as strings to compare with each
                        // result's mapkey.
                        Arrays.stream(reviewActivities).forEach(reviewActivity ->{
                            DynamicObjectCollection talentMaps = reviewActivity.getDynamicObjectCollection("talentmapentry");
                            if(talentMaps.isEmpty()){
                               return;
                            }
                            defaultMapIds.addAll(talentMaps.stream()
                                    .filter(talentMap -> talentMap.getBoolean("isdefaultmap"))
                                    .map(talentMap -> talentMap.getPkValue().toString())
                                    .collect(Collectors.toList()));
                        });
                    }
                    // 活动&人才盘点对象主键对应的管理组织map
                    Map<String, Long> adminOrgIdMap = new HashMap<>(reviewActivities.length);
                    // 获取人才盘点对象
                    QFilter talentFileFilter = new QFilter("talentfile", QCP.in, talentFileIds);
                    QFilter reviewActivityFilter = new QFilter("reviewactivity", QCP.in, activityIds);
                    // Both filters apply, so only review objects whose activity and talent file
                    // both occur in this batch are returned.
                    DynamicObject[] reviewObjects = reviewObjectServiceHelper.query(String.join(",", "adminorg", "reviewactivity.id", "talentfile", "adminorg.id"), new QFilter[]{talentFileFilter, reviewActivityFilter});
                    if(reviewObjects.length > 0){
                        Arrays.stream(reviewObjects).forEach(reviewObject ->{
                            String reviewActivityId = reviewObject.getString("reviewactivity.id");
                            String talentFileId = reviewObject.getString("talentfile.id");
                            long adminOrgId = reviewObject.getLong("adminorg.id");
                            // The key is the activity id string followed by the talent file id
                            // string; a later object with the same pair overwrites an earlier one.
                            adminOrgIdMap.put(reviewActivityId + talentFileId, adminOrgId);
                        });
                    }

                    for(DynamicObject reviewResult : reviewResults){
                        String activityId = reviewResult.getString("activityid");
                        String talentFileId = reviewResult.getString("talentfile.id");
                        String mapId = reviewResult.getString("mapkey");
                        // For an activity and talent file pair with no review object, the lookup
                        // yields null, and that null is what gets set.
                        reviewResult.set("adminorg", adminOrgIdMap.get(activityId + talentFileId));
                        // True only when the result's mapkey equals the key of a default talent
                        // map entry of some activity in the batch.
                        reviewResult.set("isdefaultmap", defaultMapIds.contains(mapId));
                    }
                    // Saves inside the shared transaction, so a failure in a later batch also
                    // undoes this save.
                    reviewResultServiceHelper.save(reviewResults);
                    updateAllSize += length;
                    LOGGER.info("UpdateReviewResultTask#({}/{})reviewResult save successfully! updateData size : {}", i, batchNum, length);
                    List<String> updateIds = Arrays.stream(reviewResults).map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateReviewResultTask#({}/{})reviewResult save successfully! updateDataId are : {}", i, batchNum, SerializationUtils.toJsonString(updateIds));
                }
            }
        } catch (Exception e) {
            // batchIndex is the batch that was running when the exception was thrown.
            LOGGER.error("UpdateReviewResultTask#fail by reviewResult! batch number is ({}/{})", batchIndex, batchNum);
            LOGGER.error("UpdateReviewResultTask#fail by reviewResult! exception", e);
            // Rethrowing keeps execute from disabling the task after a failed run.
            txHandle.markRollback();
            throw e;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            // The handle is closed on both paths; after markRollback, the work of every batch is
            // discarded.
            txHandle.close();
        }
        LOGGER.info("UpdateReviewResultTask#reviewResult updateAllSize : {}", updateAllSize);
        return true;
    }

    private void disableTask(){
        // Looks up this task's TaskInfo through the inherited taskId, then disables both its job
        // and its schedule so the backfill is not run again.
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
