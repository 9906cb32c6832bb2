/*
 * Records the collaboration business data (oatr_businessdatalist) of a user for a review activity.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 协同业务数据服务
 */
public class ReviewBusinessDataListService {

    /**
     * A single static helper bound to oatr_businessdatalist.
     */
    private static final HRBaseServiceHelper BUSINESSDATALIST_HELPER = new HRBaseServiceHelper("oatr_businessdatalist");

    /**
     * 记录用户在评估活动中的协同业务数据，每个用户每个活动一条
     *
     * @param userId     用户id
     * @param activityId 活动id
     */
    public void generateData(long userId, long activityId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("reviewactivity", "=", activityId));
        // The existence check on user and activity means repeated calls for the same pair add no
        // second row.
        if (BUSINESSDATALIST_HELPER.isExists(filter.toArray())) {
            return;
        }
        DynamicObject businessData = BUSINESSDATALIST_HELPER.generateEmptyDynamicObject();
        businessData.set("user", userId);
        businessData.set("reviewactivity", activityId);
        // createtime records the first call only, because later calls return before this point.
        businessData.set("createtime", new Date());
        BUSINESSDATALIST_HELPER.saveOne(businessData);
    }
}
