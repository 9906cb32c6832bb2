// Stand-in for the HR cloud's business data permission service (hrcs), for running here: answers from the permission records in the store.
package kd.hr.hbp.business.servicehelper.remote;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public class HRCSBizDataPermissionService {

    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId,
            String propKey, Map<String, Object> customParam) {
        List<DynamicObject> records = PermissionRecords.of(userId, entityNumber, permItemId);
        return new AuthorizedOrgResult(PermissionRecords.hasAllOrg(records), PermissionRecords.orgs(records));
    }

    public DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        List<DynamicObject> records = PermissionRecords.of(userId, entityNumber, permItemId).stream()
                .filter(record -> dimNumber.equals(record.getString("dimnumber"))).collect(Collectors.toList());
        boolean hasAll = records.stream().anyMatch(record -> record.getBoolean("alldimvalue"));
        List<Long> dimValues = records.stream().map(record -> record.getLong("dimvalue"))
                .filter(value -> value != 0L).distinct().collect(Collectors.toList());
        return new DimValueResult(hasAll, dimValues);
    }
}
