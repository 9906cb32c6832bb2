/*
 * Reads the oatr_activitytpl entity and moves each template's count of referencing activities.
 */
package kd.tdc.oatr.bussiness.domain.activitytpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估活动模板领域服务
 */
public class ReviewActivityTemplateService {

    /**
     * A single static helper bound to oatr_activitytpl.
     */
    private static final HRBaseServiceHelper ACTIVITY_TPL_HELPER = new HRBaseServiceHelper("oatr_activitytpl");

    /**
     * 更新模板的应用次数
     *
     * @param activityNumOfRef 模板 -> 应用次数增量
     */
    public void updateTemplateActivityNumOfRef(Map<DynamicObject, Integer> activityNumOfRef) {
        // Only each key's primary key is used: the template is reloaded so the delta is applied to
        // its stored activitynum. A count of 3 with delta -1 becomes 2. Templates no longer found
        // are skipped, and each one is updated on its own.
        activityNumOfRef.forEach((template, delta) -> {
            DynamicObject activityTemplate = ACTIVITY_TPL_HELPER.queryOne("id,activitynum", template.getPkValue());
            if (activityTemplate != null) {
                activityTemplate.set("activitynum", activityTemplate.getInt("activitynum") + delta);
                ACTIVITY_TPL_HELPER.update(new DynamicObject[]{activityTemplate});
            }
        });
    }

    /**
     * 查询评估活动模板
     *
     * @param activityTplId 模板id
     * @return 评估活动模板
     */
    public DynamicObject getReviewActivityTemplate(Object activityTplId) {
        // Returns only the id, code, name and reference count.
        return ACTIVITY_TPL_HELPER.queryOne("id,number,name,activitynum", activityTplId);
    }
}
