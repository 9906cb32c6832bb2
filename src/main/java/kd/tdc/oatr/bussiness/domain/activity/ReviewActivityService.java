/*
 * Reads the oatr_reviewactivity entity with its entries and stores the joined-person count.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估活动领域服务
 */
public class ReviewActivityService {

    /**
     * One static helper bound to oatr_reviewactivity serves both methods.
     */
    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 查询评估活动
     *
     * @param activityId 评估活动id
     * @return 评估活动，含分录
     */
    public DynamicObject getReviewActivity(Object activityId) {
        // The talentmapentry subfields listed here (id, mapname, xaxisdim, yaxisdim,
        // talentmapconfig_tag) are the ones ReviewTalentMapService reads. An activity loaded here
        // can therefore be passed to its methods.
        return REVIEW_ACTIVITY_HELPER.queryOne("id,number,name,activitystatus,reviewtype,createorg,adminorg,activitytemplate,"
                + "reviewplan,perscopefilter_tag,personnum,finishtime,startdate,enddate,contentchangetime,talentmapentry.id,"
                + "talentmapentry.mapname,talentmapentry.xaxisdim,talentmapentry.yaxisdim,talentmapentry.talentmapconfig_tag,"
                + "talentmapentry.isdefaultmap,adminorgentry.adminorgvid,adminorgentry.includesub", activityId);
    }

    /**
     * 更新评估活动参与盘点人数
     *
     * @param activityId 评估活动id
     * @param personNum  参与盘点人数
     */
    public void updateReviewActivityPersonNum(long activityId, int personNum) {
        // Only id and personnum are loaded, so the count is set without fetching the entries.
        DynamicObject reviewActivity = REVIEW_ACTIVITY_HELPER.queryOne("id,personnum", activityId);
        // 未保存的活动无需更新
        if (reviewActivity == null) {
            return;
        }
        reviewActivity.set("personnum", personNum);
        // The count is written as given and replaces the old value; it is not added to it.
        REVIEW_ACTIVITY_HELPER.update(new DynamicObject[]{reviewActivity});
    }
}
