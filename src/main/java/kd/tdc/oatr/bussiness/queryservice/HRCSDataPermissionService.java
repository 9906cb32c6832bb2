/*
 * Works out which review objects each user may see, from the user's data rule on oatr_reviewobject.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估对象数据权限查询服务
 */
public class HRCSDataPermissionService {

    /**
     * Helper over oatr_reviewobject, used only when a user has a data rule.
     */
    private static final HRBaseServiceHelper REVIEWOBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 获取用户对评估对象是否有数据权限，无数据规则时全部有权限
     *
     * @param userIds      用户id
     * @param reviewObjIds 评估对象id
     * @return 用户id -> 评估对象id -> 是否有权限
     */
    public Map<Long, Map<Long, Boolean>> listUserPermissionData(Set<Long> userIds, List<Long> reviewObjIds) {
        // The map is sized for one entry per user.
        Map<Long, Map<Long, Boolean>> userPermissionData = Maps.newHashMapWithExpectedSize(userIds.size());
        for (Long userId : userIds) {
            // Fetches this user's data rule on oatr_reviewobject. The two fixed identifier
            // arguments are passed as they stand.
            QFilter dataRule = PermissionServiceHelper.getDataRule(userId, "32J2T2KEXE6T",
                    "oatr_reviewobject", "4715a0df000000ac");
            Set<Long> permReviewObjIds;
            if (dataRule == null) {
                // A null rule means no restriction, so every requested id is permitted. Set.copyOf
                // throws on a null element in reviewObjIds.
                permReviewObjIds = Set.copyOf(reviewObjIds);
            } else {
                QFilter idFilter = new QFilter("id", "in", reviewObjIds);
                // Otherwise the permitted ids are those matching both the id list and the rule,
                // using one query per user.
                permReviewObjIds = Arrays.stream(REVIEWOBJECT_HELPER.queryOriginalArray("id", new QFilter[]{idFilter, dataRule}))
                        .map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            }
            // Each distinct requested id maps to true or false. Ids [5, 5, 6] with permitted {5}
            // give {5=true, 6=false}. distinct() is needed because toMap throws on a duplicate
            // key.
            userPermissionData.put(userId, reviewObjIds.stream().distinct()
                    .collect(Collectors.toMap(id -> id, permReviewObjIds::contains)));
        }
        return userPermissionData;
    }
}
