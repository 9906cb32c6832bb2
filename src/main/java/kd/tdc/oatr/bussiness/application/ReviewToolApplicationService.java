/*
 * Keeps the review-group lists held by internal and external review tools in line with group
 * selections, and routes save, update and delete of review tools to ReviewToolDomainService. The
 * two update methods take a map from tool id to a map of group id to in-use flag. They load the
 * matching tool records, add groups flagged true that are missing, drop groups flagged false, and
 * then save every loaded tool in one call. deleteRelReviewGroup works differently: it queries the
 * tools that reference any of the given group ids, strips those entries, and writes the tools back
 * directly through the static entity helpers.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewToolDomainService;

/**
 * 评审通道-评审工具
 *
 */
public class ReviewToolApplicationService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_reviewtool");
    /**
     * The internal and external helpers serve both the id-based loads in the update methods and
     * the filtered query and write in deleteRelReviewGroup.
     */
    private static final HRBaseServiceHelper INNER_TOOL_HELPER = new HRBaseServiceHelper("oatr_innertoolentity");
    private static final HRBaseServiceHelper OUTER_TOOL_HELPER = new HRBaseServiceHelper("oatr_outertoolentity");


    /**
     * 根据第一步选中的评审团体与是否被使用的映射信息更新内部评审工具中的评审团体视图
     *
     * @param groupOfInnerTool 映射信息
     */
    public void updateReviewInnerTool(Map<Long, Map<Long, Boolean>> groupOfInnerTool){
        ReviewToolDomainService toolDomainService = new ReviewToolDomainService();
        // The outer map's keys are the tool ids to load. A tool id that matches no record is
        // simply absent from the array, so its selections are ignored.
        DynamicObject[] innerToolArray = INNER_TOOL_HELPER.loadDynamicObjectArray(groupOfInnerTool.keySet().toArray());
        if(innerToolArray == null || innerToolArray.length == 0){
            return;
        }
        for(DynamicObject reviewInnerTool : innerToolArray){
            // 内部工具中已有的评审团体
            DynamicObjectCollection innerGroupFromDataBase = reviewInnerTool.getDynamicObjectCollection("inner_reviewgroup");
            // Ids are captured before any edits and the list is not refreshed as rows are added or
            // removed below, so the contains check always compares against the rows as loaded.
            List<Long> innerGroupIdsFromDataBase = innerGroupFromDataBase.stream()
                    .map(inner -> inner.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());

            // 获取第一步的数据信息（选择的评审团体是否启用）
            Map<Long, Boolean> groupIsUseMap = groupOfInnerTool.get(reviewInnerTool.getLong("id"));
            // A tool with no selection entry, or an empty one, keeps its groups unchanged but is
            // still saved with the rest of the array.
            if(CollectionUtils.isEmpty(groupIsUseMap)){
                continue;
            }

            // 更新内部评审工具中的评审团体视图
            groupIsUseMap.forEach((groupId, isUse) -> {
                // There are three cases per group. Selected and missing adds a row; selected and
                // already present does nothing; unselected removes every row with that id. For
                // example, stored groups {1,2} with selections {2:true, 3:true, 1:false} end as
                // {2,3}.
                if (isUse && !innerGroupIdsFromDataBase.contains(groupId)) {
                    // 若在第一步被选中，而内部工具中无此评审团体，则添加
                    DynamicObject innerGroup = innerGroupFromDataBase.addNew();
                    // Only the base-data id is set on the new row, so it references the group by
                    // id.
                    innerGroup.set("fbasedataid", groupId);
                } else if(!isUse) {
                    // 若在第一步未被选中，则删除内部工具中已有的该评审团体
                    innerGroupFromDataBase.removeIf(inner -> inner.getLong("fbasedataid.id") == groupId);
                }
            });
        }
        // 保存内部评审工具
        toolDomainService.updateReviewInnerTool(innerToolArray);
    }

    /**
     * 根据第一步选中的评审团体与是否被使用的映射信息更新外部评审工具中的评审团体视图
     *
     * @param groupOfOuterTool 映射信息
     */
    public void updateReviewOuterTool(Map<Long, Map<Long, Boolean>> groupOfOuterTool){
        ReviewToolDomainService toolDomainService = new ReviewToolDomainService();
        // Mirrors updateReviewInnerTool for the external tool entity and its outer_reviewgroup
        // rows. It uses the same add, keep and remove rules and makes a single save of all loaded
        // tools at the end.
        DynamicObject[] outerToolArray = OUTER_TOOL_HELPER.loadDynamicObjectArray(groupOfOuterTool.keySet().toArray());
        if(outerToolArray == null || outerToolArray.length == 0){
            return;
        }
        for(DynamicObject reviewOuterTool : outerToolArray){
            // 外部工具中已有的评审团体
            DynamicObjectCollection outerGroupFromDataBase = reviewOuterTool.getDynamicObjectCollection("outer_reviewgroup");
            List<Long> outerGroupIdsFromDataBase = outerGroupFromDataBase.stream()
                    .map(outer -> outer.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());

            // 获取第一步的数据信息（选择的评审团体是否启用）
            Map<Long, Boolean> groupIsUseMap = groupOfOuterTool.get(reviewOuterTool.getLong("id"));
            if(CollectionUtils.isEmpty(groupIsUseMap)){
                continue;
            }

            // 更新外部评审工具中的评审团体视图
            groupIsUseMap.forEach((groupId, isUse) -> {
                if (isUse && !outerGroupIdsFromDataBase.contains(groupId)) {
                    // 若在第一步被选中，而外部工具中无此评审团体，则添加
                    DynamicObject outerGroup = outerGroupFromDataBase.addNew();
                    outerGroup.set("fbasedataid", groupId);
                } else if(!isUse) {
                    // 若在第一步未被选中，则删除外部工具中已有的该评审团体
                    outerGroupFromDataBase.removeIf(outer -> outer.getLong("fbasedataid.id") == groupId);
                }
            });
        }
        // 保存外部评审工具
        toolDomainService.updateReviewOuterTool(outerToolArray);
    }

    /**
     * 保存评审工具（新增/修改）
     *
     * @param dynamicObject 评审工具
     */
    public void saveReviewTool(DynamicObject dynamicObject){
        ReviewToolDomainService toolDomainService = new ReviewToolDomainService();
        // A record counts as new when its primary key is null or equals 0L; any other key routes
        // to update. Because equals(0L) matches only a Long zero, the key must be a Long for a
        // zero key to select the save branch.
        if(dynamicObject.getPkValue() != null && !dynamicObject.getPkValue().equals(0L)){
            // 更新评审工具
            toolDomainService.updateReviewTool(dynamicObject);
        } else {
            // 保存评审工具
            toolDomainService.saveReviewTool(dynamicObject);
        }
    }

    /**
     * 根据过滤条件删除外部评审工具
     *
     * @param filters 过滤条件
     */
    public void deleteOuterToolByFilter(QFilter[] filters){
        ReviewToolDomainService toolDomainService = new ReviewToolDomainService();
        // Filters are passed through unchanged, so what an empty filter array does is decided by
        // the domain service.
        toolDomainService.deleteOuterToolByFilter(filters);
    }

    /**
     * 删除失效评审团体与内部/外部评审视图关系
     *
     * @param reviewGroupIds 评审团体id
     */
    public void deleteRelReviewGroup(List<Long> reviewGroupIds){
        // 处理内部评审工具
        DynamicObject[] innerReviewTools = INNER_TOOL_HELPER.query(
                "inner_reviewgroup", new QFilter[]{
                        new QFilter("inner_reviewgroup.fbasedataid", "in", reviewGroupIds)});
        // The query reads only the inner_reviewgroup field and returns a tool when any of its
        // group rows holds one of the ids. Tools without a matching row are neither loaded nor
        // written.
        if(innerReviewTools.length > 0){
            Arrays.stream(innerReviewTools).forEach(reviewTool -> {
                // Every row whose group id is in the list is removed, so a tool can be left with
                // an empty group list.
                DynamicObjectCollection innerGroups = reviewTool.getDynamicObjectCollection("inner_reviewgroup");
                // 删除子单据中已被逻辑失效的评审团体
                innerGroups.removeIf(innerGroup ->
                        reviewGroupIds.contains(innerGroup.getLong("fbasedataid_id"))
                );
            });
            // 保存内部评审工具中已删除的评审团体
            INNER_TOOL_HELPER.update(innerReviewTools);
        }

        // 处理外部评审工具
        DynamicObject[] outerReviewTools = OUTER_TOOL_HELPER.query(
                "outer_reviewgroup", new QFilter[]{
                        new QFilter("outer_reviewgroup.fbasedataid", "in", reviewGroupIds)});
        // The same removal is applied to external tools. The internal tools are written before the
        // external ones are queried, and neither pass depends on the other.
        if(outerReviewTools.length > 0){
            Arrays.stream(outerReviewTools).forEach(reviewTool -> {
                DynamicObjectCollection outerGroups = reviewTool.getDynamicObjectCollection("outer_reviewgroup");
                // 删除子单据中已被逻辑失效的评审团体
                outerGroups.removeIf(outerGroup ->
                        reviewGroupIds.contains(outerGroup.getLong("fbasedataid_id"))
                );
            });
            // 保存外部评审工具中已删除的评审团体
            OUTER_TOOL_HELPER.update(outerReviewTools);
        }
    }

}
