/*
 * Read-only queries on the oatr_reviewobject entity. Every method returns full review objects, with
 * their map entries (entryentity_map, entryentity_mapbefore), so callers can read paths such as
 * person.id or talentfile.employee.id, except the review group lookup, which returns group ids.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewObjectQueryService {

    /**
     * 评估对象BASE_HELPER
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 评估对象查询字段
     */
    private static final String REVIEW_OBJECT_FIELDS = "id,number,name,status,reviewstatus,talentfile,reviewactivity,"
            + "reviewgroup,person,user,adminorg,entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue,"
            + "entryentity_map.calibratesession,entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,"
            + "entryentity_mapbefore.mapbeforevalue,entryentity_mapres";

    /**
     * 根据评估对象id查询评估对象
     *
     * @param reviewObjIds 评估对象id
     * @return 评估对象
     */
    public DynamicObject[] getReviewObjectData(List<Long> reviewObjIds) {
        QFilter idFilter = new QFilter("id", "in", reviewObjIds);
        return SERVICE_HELPER.query(REVIEW_OBJECT_FIELDS, new QFilter[]{idFilter});
    }

    /**
     * 根据评估活动和人员查询评估对象
     *
     * @param activityId 评估活动id
     * @param personIds  人员id
     * @return 评估对象
     */
    public DynamicObject[] getReviewObjectData(Long activityId, List<Long> personIds) {
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        QFilter personFilter = new QFilter("person", "in", personIds);
        return SERVICE_HELPER.query(REVIEW_OBJECT_FIELDS, new QFilter[]{activityFilter, personFilter});
    }

    /**
     * 查询评估活动的评估对象
     *
     * @param activityId 评估活动id
     * @return 评估对象
     */
    public DynamicObject[] getReviewObjectData(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        return SERVICE_HELPER.query(REVIEW_OBJECT_FIELDS, new QFilter[]{activityFilter});
    }

    /**
     * 查询评估对象所在评估小组
     *
     * @param reviewObjIds 评估对象id
     * @return 评估小组id
     */
    public List<Long> getReviewObjectReviewGroup(List<Long> reviewObjIds) {
        QFilter idFilter = new QFilter("id", "in", reviewObjIds);
        DynamicObject[] reviewObjects = SERVICE_HELPER.queryOriginalArray("id,reviewgroup.id", new QFilter[]{idFilter});
        return Arrays.stream(reviewObjects).map(reviewObject -> reviewObject.getLong("reviewgroup.id"))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 查询多个评估活动的评估对象
     *
     * @param activityIds 评估活动id
     * @return 评估对象
     */
    public DynamicObject[] listReviewObjectData(List<Long> activityIds) {
        QFilter activityFilter = new QFilter("reviewactivity", "in", activityIds);
        return SERVICE_HELPER.query(REVIEW_OBJECT_FIELDS, new QFilter[]{activityFilter});
    }
}
