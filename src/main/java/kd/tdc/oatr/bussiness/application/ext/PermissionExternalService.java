/*
 * Wraps permission lookups for the current request user. Three methods call HR permission services
 * by service and method name through HRMServiceHelper.invokeHRMPService, and one calls
 * PermissionServiceHelper.getAllPermOrgs. Every method passes the user id from RequestContext and
 * the same fixed identifier string, and casts the untyped result to its expected type. All of them
 * except the data-rule method also log that result.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

/**
 * 基础结构权限服务
 */
public class PermissionExternalService {

    private static final Log LOG = LogFactory.getLog(PermissionExternalService.class);


    /**
     * 获取授权组织信息
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        // Arguments are positional and must follow the remote method's parameter order: user id,
        // identifier string, entity number, permission item, property key, then custom parameters.
        AuthorizedOrgResult adminOrgAuthorize = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgs", new Object[]{RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", entityNumber, permItemId, propKey, customParam});
        LOG.info("IHRCSBizDataPermissionService#getUserAdminOrgs: {}", adminOrgAuthorize);
        return adminOrgAuthorize;

    }

    /**
     * 获取维度值结果
     */
    public DimValueResult getDimValueResult(String entityNumber, String permItemId, String dimNumber){
        // The remote method is getEntityDimValue. Its arguments follow the same positional order,
        // with the dimension number last.
        DimValueResult dimValueResult = (DimValueResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getEntityDimValue", new Object[]{RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", entityNumber, permItemId, dimNumber});
        LOG.info("PermissionExternalService#getDimValueResult: {}", dimValueResult);
        return dimValueResult;
    }
    /**
     * 获取用户具备某权限的所有组织
     */
    public HasPermOrgResult getAllPermOrgs(String entityNumber, String permItemId) {
        String orgViewType = "34";
        boolean mustQuery = true;
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, "32J2T2KEXE6T", entityNumber, permItemId, mustQuery);
        LOG.info("PermissionExternalService#getAllPermOrgs: {}", hasPermOrgResult);
        return hasPermOrgResult;
    }


    /**
     * 获取业务数据模型中某个值类型的F7类字段的数据权限范围
     */
    public QFilter getDataRuleForBdProp(String entityNumber, String propKey, String permItemId) {
        // Unlike the other methods, this one reads the user through getOrCreate rather than get.
        // The empty HashMap fills the last parameter slot of the remote call.
        Long userId = RequestContext.getOrCreate().getCurrUserId();
        QFilter qFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRuleForBdProp", new Object[]{userId, "32J2T2KEXE6T", entityNumber, propKey, permItemId, new HashMap<>()});
        return qFilter;
    }
}
