/*
 * Read-only queries on the oatr_reviewactivity entity: one activity by id, or several activities in
 * one collection, each with its talent map entries.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewActivityQueryService {

    /**
     * 评估活动BASE_HELPER
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 评估活动查询字段
     */
    private static final String REVIEW_ACTIVITY_FIELDS = "id,number,name,activitystatus,reviewtype,reviewtype.name,"
            + "createorg,adminorg,finishtime,talentmapentry,talentmapentry.mapname,talentmapentry.xaxisdim,"
            + "talentmapentry.yaxisdim,talentmapentry.talentmapconfig_tag,talentmapentry.isdefaultmap";

    /**
     * 获取评估活动
     *
     * @param activityId 评估活动id
     * @return 评估活动，不存在时为null
     */
    public DynamicObject getReviewActivity(long activityId) {
        return SERVICE_HELPER.queryOne(REVIEW_ACTIVITY_FIELDS, activityId);
    }

    /**
     * 根据评估活动id查询评估活动
     *
     * @param activityIds 评估活动id
     * @return 评估活动
     */
    public DynamicObjectCollection listReviewActivity(List<Long> activityIds) {
        QFilter idFilter = new QFilter("id", "in", activityIds);
        DynamicObject[] reviewActivities = SERVICE_HELPER.query(REVIEW_ACTIVITY_FIELDS, new QFilter[]{idFilter});
        DynamicObjectCollection reviewActivityData = new DynamicObjectCollection(
                MetadataServiceHelper.getDataEntityType(SERVICE_HELPER.getEntityName()));
        Collections.addAll(reviewActivityData, reviewActivities);
        return reviewActivityData;
    }
}
