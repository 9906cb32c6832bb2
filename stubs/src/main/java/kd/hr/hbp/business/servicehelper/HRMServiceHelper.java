// Stand-in for the HR platform's remote service caller, for running here: calls the small replacement of each service in stubs/, by method name.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.remote.AdminOrgStructService;
import kd.hr.hbp.business.servicehelper.remote.HRCSBizDataPermissionService;
import kd.hr.hbp.business.servicehelper.remote.HRCSDataPermissionService;
import kd.hr.hbp.business.servicehelper.remote.ReviewResultService;
import kd.hr.hbp.business.servicehelper.remote.TalentPoolService;

public class HRMServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("hrcs/IHRCSBizDataPermissionService", new HRCSBizDataPermissionService());
        SERVICES.put("hrcs/IHRCSDataPermissionService", new HRCSDataPermissionService());
        SERVICES.put("haos/IAdminOrgStructService", new AdminOrgStructService());
        SERVICES.put("tdcs/IReviewResultService", new ReviewResultService());
        SERVICES.put("talp/ITALPService", new TalentPoolService());
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("service not available: " + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("method not available: " + serviceName + "." + methodName);
    }

    /**
     * cloudId is ignored here, and the call goes to the local service registered under appId and
     * serviceName. On the platform, cloudId is part of how the call is routed to its cloud.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return invokeHRMPService(appId, serviceName, methodName, args);
    }
}
