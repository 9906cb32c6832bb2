/*
 * Creates and reads the review groups (oatr_reviewgroup) of a review activity.
 */
package kd.tdc.oatr.bussiness.domain.reviewgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估小组领域服务
 */
public class ReviewGroupService {

    /**
     * Helper over oatr_reviewgroup, shared by all three methods.
     */
    private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * 为评估活动初始化第一个评估小组
     *
     * @param activityId 评估活动id
     */
    public void initOneGroup(Object activityId) {
        // Builds the group in memory, sets number "1", a localised default name and the activity
        // reference, then saves it in one call.
        DynamicObject reviewGroup = REVIEW_GROUP_HELPER.generateEmptyDynamicObject();
        reviewGroup.set("number", "1");
        reviewGroup.set("name", ResManager.loadKDString("评估小组1", "ReviewGroupService_0", "tdc-oatr-business"));
        reviewGroup.set("reviewactivity", activityId);
        // No check for existing groups is made here, so each call saves another group. isExists
        // answers that question separately.
        REVIEW_GROUP_HELPER.saveOne(reviewGroup);
    }

    /**
     * 评估活动是否存在评估小组
     *
     * @param activityId 评估活动id
     * @return true/false
     */
    public boolean isExists(Object activityId) {
        // True when at least one group references the activity.
        return REVIEW_GROUP_HELPER.isExists(new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }

    /**
     * 查询评估活动的评估小组协作人，每个协作人一行
     *
     * @param activityId 评估活动id
     * @return 评估小组协作人
     */
    public DynamicObject[] getReviewGroupByActivityId(long activityId) {
        // The entry field flattens the result into one row per collaborator, so the same group id
        // repeats across its rows. A caller that groups by id has to merge those rows.
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,entryentity.collaborator",
                new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }
}
