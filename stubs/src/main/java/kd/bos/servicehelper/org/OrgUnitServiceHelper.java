// Stand-in for the host platform's org service, for running here: the root is the org (bos_org) without a parent.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        DynamicObject[] roots = new HRBaseServiceHelper("bos_org").query("id", new QFilter[]{new QFilter("parent", "=", 0L)}, "id");
        return roots.length == 0 ? 0L : roots[0].getLong("id");
    }
}
