// Stand-in for the HR cloud's admin-org structure service, for running here: walks the parent links of bos_org in the store.
package kd.hr.hbp.business.servicehelper.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgStructService {

    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<Map<String, Object>> subOrgs = new ArrayList<>();
        for (Long subOrgId : subOrgIds(orgIds)) {
            Map<String, Object> subOrg = new HashMap<>(2);
            subOrg.put("orgId", subOrgId);
            subOrgs.add(subOrg);
        }
        return subOrgs;
    }

    /**
     * 各组织的全部下级组织id（不含自身）
     */
    static Set<Long> subOrgIds(Collection<Long> orgIds) {
        DynamicObject[] orgs = new HRBaseServiceHelper("bos_org").queryOriginalArray("id,parent", null);
        Set<Long> result = new LinkedHashSet<>();
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : orgs) {
                if (parents.contains(org.getLong("parent")) && result.add(org.getLong("id"))) {
                    children.add(org.getLong("id"));
                }
            }
            parents = children;
        }
        return result;
    }
}
