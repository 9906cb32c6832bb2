/*
 * Reads the person-scope configuration rows (oatr_perscopeconfig) and finds the talent files
 * (tdcs_talentfile) inside a person scope.
 */
package kd.tdc.oatr.bussiness.domain.perscope;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员范围配置领域服务
 */
public class ReviewPersonScopeConfigService {

    /**
     * Records how many talent files each task's query returned.
     */
    private static final Log LOG = LogFactory.getLog(ReviewPersonScopeConfigService.class);

    private static final HRBaseServiceHelper SCOPE_CONFIG_HELPER = new HRBaseServiceHelper("oatr_perscopeconfig");

    private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");

    /**
     * 查询范围配置数据
     *
     * @return 范围配置数据
     */
    public DynamicObject[] listScopeConfigData() {
        // An empty filter array reads every configuration row with no condition.
        return SCOPE_CONFIG_HELPER.query("id,fieldmetadataname,basefieldfilterconf,basefieldext", new QFilter[0]);
    }

    /**
     * 查询人员范围内的人才档案
     *
     * @param qFilters        人员范围过滤器
     * @param qFilter         组织过滤器
     * @param scopeConfigData 范围配置数据
     * @param taskId          任务标识
     * @return 人才档案
     */
    public DynamicObject[] getReviewPersons(List<QFilter> qFilters, QFilter qFilter, DynamicObject[] scopeConfigData, String taskId) {
        // These fixed base fields come first. Each configured field name is appended after them,
        // so the returned talent files also carry the fields that the scope configuration refers
        // to.
        StringBuilder fields = new StringBuilder("id,name,number,person,employee,affiliateadminorg,adminorg,company,"
                + "position,stdposition,job,apositiontype");
        for (DynamicObject scopeConfig : scopeConfigData) {
            // Names are not de-duplicated, so a configured name that repeats a base field is
            // appended a second time.
            fields.append(',').append(scopeConfig.getString("fieldmetadataname"));
        }
        // Copies the caller's list so that adding the organisation filter does not change it. The
        // query applies all the filters in the array together.
        List<QFilter> filters = new ArrayList<>(qFilters);
        filters.add(qFilter);
        DynamicObject[] talentFiles = TALENT_FILE_HELPER.query(fields.toString(), filters.toArray(new QFilter[0]));
        // taskId is used only in this log line.
        LOG.info("ReviewPersonScopeConfigService.getReviewPersons taskId: {}, size: {}", taskId, talentFiles.length);
        return talentFiles;
    }
}
