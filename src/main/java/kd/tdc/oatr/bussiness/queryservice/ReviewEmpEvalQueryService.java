/*
 * Builds new, empty employee evaluation records (oatr_employeeeval) for the invitation to fill in a questionnaire.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工评估查询服务
 */
public class ReviewEmpEvalQueryService {

    private static final HRBaseServiceHelper EMPLOYEEEVAL_HELPER = new HRBaseServiceHelper("oatr_employeeeval");

    /**
     * 生成空的员工评估对象
     *
     * @param count 数量
     * @return 员工评估对象
     */
    public DynamicObject[] generatorEvalObjs(int count) {
        DynamicObject[] evalObjs = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            evalObjs[i] = EMPLOYEEEVAL_HELPER.generateEmptyDynamicObject();
        }
        return evalObjs;
    }
}
