/*
 * Thin persistence layer over three entities: oatr_reviewtool, oatr_innertoolentity and
 * oatr_outertoolentity. Each method passes its argument straight to one entity's helper. It uses
 * update for existing rows, saveOne for a new review tool, and deleteByFilter for outer tools,
 * with no validation and no required call order.
 */
package kd.tdc.oatr.bussiness.domain.reviewgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审通道-评审工具-领域服务
 */
public class ReviewToolDomainService {

    private static final HRBaseServiceHelper REVIEW_TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewtool");
    private static final HRBaseServiceHelper INNER_TOOL_HELPER = new HRBaseServiceHelper("oatr_innertoolentity");
    private static final HRBaseServiceHelper OUTER_TOOL_HELPER = new HRBaseServiceHelper("oatr_outertoolentity");

    /**
     * 保存内部评审工具
     *
     * @param innerTools 内部评审工具
     */
    public void updateReviewInnerTool(DynamicObject[] innerTools) {
        // Writes the given inner tools in one batch update.
        INNER_TOOL_HELPER.update(innerTools);
    }

    /**
     * 保存外部评审工具
     *
     * @param outerTools 外部评审工具
     */
    public void updateReviewOuterTool(DynamicObject[] outerTools) {
        // Writes the given outer tools in one batch update.
        OUTER_TOOL_HELPER.update(outerTools);
    }

    /**
     * 修改评审工具
     *
     * @param reviewTool 评审工具
     */
    public void updateReviewTool(DynamicObject reviewTool) {
        // Wraps the single tool in an array because the helper's update takes an array.
        REVIEW_TOOL_HELPER.update(new DynamicObject[]{reviewTool});
    }

    /**
     * 新增评审工具
     *
     * @param reviewTool 评审工具
     */
    public void saveReviewTool(DynamicObject reviewTool) {
        REVIEW_TOOL_HELPER.saveOne(reviewTool);
    }

    /**
     * 根据过滤条件删除外部评审工具
     *
     * @param filters 过滤条件
     */
    public void deleteOuterToolByFilter(QFilter[] filters) {
        // Deletes every outer tool row that matches the filters.
        OUTER_TOOL_HELPER.deleteByFilter(filters);
    }
}
