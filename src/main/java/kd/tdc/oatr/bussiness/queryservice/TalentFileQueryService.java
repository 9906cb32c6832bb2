/*
 * Reads talent files (tdcs_talentfile) with the person, organisation and position fields that
 * review objects copy.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才档案查询服务
 */
public class TalentFileQueryService {

    private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");

    /**
     * 根据id查询人才档案
     *
     * @param ids 人才档案id
     * @return 人才档案
     */
    public DynamicObject[] listTalentFile(List<Long> ids) {
        return TALENT_FILE_HELPER.query("id,name,number,person,employee,affiliateadminorg,adminorg,company,position,"
                + "stdposition,job,apositiontype", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
