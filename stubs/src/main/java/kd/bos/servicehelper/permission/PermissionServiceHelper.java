// Stand-in for the host platform's permission service, for running here: answers from the permission records in the store.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.remote.PermissionRecords;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PermissionServiceHelper {

    /**
     * orgViewType, appId and mustQuery are ignored here, and grants are matched only by user,
     * entity and permission item. The platform also scopes authorised orgs by the org view type.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
            String permItemId, boolean mustQuery) {
        List<DynamicObject> records = PermissionRecords.of(userId, entityNumber, permItemId);
        return new HasPermOrgResult(PermissionRecords.hasAllOrg(records), PermissionRecords.orgs(records));
    }

    /**
     * 实体的数据规则；没有规则时为null
     */
    public static QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId) {
        return PermissionRecords.dataRule(PermissionRecords.of(userId, entityNumber, permItemId), null, entityNumber);
    }
}
