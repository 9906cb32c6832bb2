/*
 * Notifies the collaborators of review groups by message.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评估小组协作人服务
 */
public interface ReviewCollaboratorService {

    /**
     * 发送消息通知评估小组的协作人
     *
     * @param groupCollaStatusMap 评估小组id -> 协作人id -> 协作人状态
     * @param reviewGroupIds      评估小组id
     */
    void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap, List<Long> reviewGroupIds);

    /**
     * 发送消息通知新评估小组新增的协作人
     *
     * @param newReviewGroupObjs 新评估小组
     * @param oldReviewGroupObjs 原评估小组
     */
    void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs, DynamicObject[] oldReviewGroupObjs);
}
