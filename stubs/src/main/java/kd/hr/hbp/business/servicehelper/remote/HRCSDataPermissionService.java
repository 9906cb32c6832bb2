// Stand-in for the HR cloud's data rule service (hrcs), for running here: answers from the permission records in the store.
package kd.hr.hbp.business.servicehelper.remote;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class HRCSDataPermissionService {

    public QFilter getDataRuleForBdProp(Long userId, String appId, String entityNumber, String propKey, String permItemId,
            Map<String, Object> param) {
        return PermissionRecords.dataRule(PermissionRecords.of(userId, entityNumber, permItemId), propKey, entityNumber);
    }
}
