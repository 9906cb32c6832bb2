/*
 * Sends one message per review group to its collaborators, or, given old and new groups, to the
 * collaborators that the new groups add.
 */
package kd.tdc.oatr.bussiness.domain.collaborator.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;

/**
 * 评估小组协作人服务实现
 */
public class ReviewCollaboratorServiceImpl implements ReviewCollaboratorService {

    /**
     * Helper over oatr_reviewgroup. Only the map-based overload queries through it, because it
     * starts from bare group ids and needs each group's name and activity.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    @Override
    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap, List<Long> reviewGroupIds) {
        // Groups are loaded from reviewGroupIds, not from the map keys, so a group that is in the
        // map but not in the list gets no message. The field reviewactivity is loaded so that
        // sendMsg can read reviewactivity.name.
        DynamicObject[] reviewGroups = REVIEWGROUP_HELPER.query("id,name,reviewactivity",
                new QFilter[]{new QFilter("id", "in", reviewGroupIds)});
        for (DynamicObject reviewGroup : reviewGroups) {
            // Only the collaborator ids, the key set, are passed on, and the status strings are
            // ignored here. A loaded group with no map entry is skipped.
            Map<Long, String> collaStatusMap = groupCollaStatusMap.get(reviewGroup.getLong("id"));
            if (collaStatusMap != null) {
                sendMsg(reviewGroup, collaStatusMap.keySet());
            }
        }
    }

    @Override
    public void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs, DynamicObject[] oldReviewGroupObjs) {
        // Indexes old groups by id to their collaborator sets. The merge function keeps the first
        // set when the old array holds an id twice; without it, toMap would throw
        // IllegalStateException.
        Map<Long, Set<Long>> oldGroupCollaborators = Arrays.stream(oldReviewGroupObjs)
                .collect(Collectors.toMap(group -> group.getLong("id"), this::listCollaboratorIds, (v1, v2) -> v1));
        for (DynamicObject newReviewGroup : newReviewGroupObjs) {
            Set<Long> addCollaborators = listCollaboratorIds(newReviewGroup);
            // Set difference, for example new {7, 8, 9} minus old {7} leaves {8, 9}. A new group
            // id with no old counterpart falls back to the empty default, so all its collaborators
            // count as added.
            addCollaborators.removeAll(oldGroupCollaborators.getOrDefault(newReviewGroup.getLong("id"), Set.of()));
            // sendMsg returns early on an empty difference, so a group with no added collaborators
            // sends nothing.
            sendMsg(newReviewGroup, addCollaborators);
        }
    }

    private Set<Long> listCollaboratorIds(DynamicObject reviewGroup) {
        // Builds a distinct set of collaborator ids from the group's entry rows. Empty references
        // are removed later by sendMsg's filter.
        return reviewGroup.getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getLong("collaborator.id")).collect(Collectors.toSet());
    }

    /**
     * 通知协作人已加入评估小组
     */
    private void sendMsg(DynamicObject reviewGroup, Collection<Long> collaboratorIds) {
        // Null and 0 ids are dropped, because 0 is the value of an empty reference.
        List<Long> receiverIds = collaboratorIds.stream().filter(id -> id != null && id != 0L)
                .collect(Collectors.toList());
        // No receivers left means no message at all.
        if (receiverIds.isEmpty()) {
            return;
        }
        String title = ResManager.loadKDString("评估小组协作通知", "ReviewCollaboratorServiceImpl_0", "tdc-oatr-business");
        // Both texts are loaded by resource key. {0} takes the activity name and {1} the group
        // name, in that order.
        String content = ResManager.loadKDString("你已成为评估活动“{0}”的评估小组“{1}”的协作人。",
                "ReviewCollaboratorServiceImpl_1", "tdc-oatr-business",
                reviewGroup.getString("reviewactivity.name"), reviewGroup.getString("name"));
        // Sends one message per group, addressed to all remaining receivers together.
        MessageServiceHelper.sendMessage(title, content, receiverIds);
    }
}
