/*
 * Moves each review plan's count of referencing activities on the oatr_reviewplans entity.
 */
package kd.tdc.oatr.bussiness.domain.reviewplan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点方案领域服务
 */
public class ReviewPlanService {

    /**
     * Helper over oatr_reviewplans.
     */
    private static final HRBaseServiceHelper REVIEW_PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplans");

    /**
     * 更新方案的应用次数
     *
     * @param activityNumOfRef 方案 -> 应用次数增量
     */
    public void updatePlanActivityNumOfRef(Map<DynamicObject, Integer> activityNumOfRef) {
        // Each plan is reloaded by primary key, so the increment applies to the stored count and
        // not to the passed object. For example, activitynum 3 with delta -1 becomes 2. Plans that
        // are not found are skipped, and each plan costs one query and one update.
        activityNumOfRef.forEach((plan, delta) -> {
            DynamicObject reviewPlan = REVIEW_PLAN_HELPER.queryOne("id,activitynum", plan.getPkValue());
            if (reviewPlan != null) {
                reviewPlan.set("activitynum", reviewPlan.getInt("activitynum") + delta);
                REVIEW_PLAN_HELPER.update(new DynamicObject[]{reviewPlan});
            }
        });
    }
}
