/*
 * Reads one review activity by id together with its talent map entries, for the talent map
 * configuration of the review channel.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审通道-优才地图配置-查询服务
 */
public class ReviewTalentMapQueryService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 获取评审活动及其优才地图分录
     *
     * @param activityId 活动id
     * @return 评审活动，不存在时为null
     */
    public DynamicObject getReviewTalentMapActivity(Long activityId) {
        // Only the activity id and each entry's id, name, x and y axis dimensions and config tag
        // are selected.
        return SERVICE_HELPER.queryOne("id,talentmapentry.id,talentmapentry.mapname,talentmapentry.xaxisdim,"
                + "talentmapentry.yaxisdim,talentmapentry.talentmapconfig_tag", activityId);
    }
}
