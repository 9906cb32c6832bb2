/*
 * Lists and saves the calibration sessions (oatr_calibratesession) of a review activity.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校准会话领域服务
 */
public class CalibrateSessionService {

    private static final HRBaseServiceHelper CALIBRATE_SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    /**
     * 查询评估活动中所属人才地图为指定地图的校准会话
     *
     * @param activityId         评估活动id
     * @param talentMapEntryIds 人才地图分录id
     * @return 校准会话
     */
    public DynamicObject[] listCalibrateSessionByActivityId(long activityId, List<Long> talentMapEntryIds) {
        List<String> talentMaps = talentMapEntryIds.stream().map(String::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("reviewactivity", "=", activityId).and(new QFilter("talentmap", "in", talentMaps));
        return CALIBRATE_SESSION_HELPER.query("id,reviewactivity,talentmap,calibratestatus", filter.toArray());
    }

    /**
     * 保存校准会话
     *
     * @param calibrateSessions 校准会话
     */
    public void save(DynamicObject[] calibrateSessions) {
        CALIBRATE_SESSION_HELPER.save(calibrateSessions);
    }
}
