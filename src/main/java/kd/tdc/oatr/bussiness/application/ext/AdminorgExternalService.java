/*
 * Calls the HR admin-org structure service by name through HRMServiceHelper.invokeHRMPService.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 行政组织结构服务
 */
public class AdminorgExternalService {

    private static final Log LOG = LogFactory.getLog(AdminorgExternalService.class);

    /**
     * 批量获取组织的所有下级组织
     *
     * @param orgIds 组织id
     * @param date   查询日期
     * @return 下级组织，orgId 为组织id
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<Map<String, Object>> allSubOrg = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                "IAdminOrgStructService", "batchGetAllSubOrg", new Object[]{orgIds, date});
        LOG.info("IAdminOrgStructService#batchGetAllSubOrg: {}", allSubOrg);
        return allSubOrg;
    }
}
