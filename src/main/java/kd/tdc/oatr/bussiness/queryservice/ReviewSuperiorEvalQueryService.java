/*
 * Builds new, empty superior evaluation records (oatr_superioreval) for the invitation to fill in a questionnaire.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 上级评估查询服务
 */
public class ReviewSuperiorEvalQueryService {

    private static final HRBaseServiceHelper SUPERIOREVAL_HELPER = new HRBaseServiceHelper("oatr_superioreval");

    /**
     * 生成空的上级评估对象
     *
     * @param count 数量
     * @return 上级评估对象
     */
    public DynamicObject[] generatorEvalObjs(int count) {
        DynamicObject[] evalObjs = new DynamicObject[count];
        for (int i = 0; i < count; i++) {
            evalObjs[i] = SUPERIOREVAL_HELPER.generateEmptyDynamicObject();
        }
        return evalObjs;
    }
}
