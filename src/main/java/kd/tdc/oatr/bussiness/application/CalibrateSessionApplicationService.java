/*
 * Moves a calibration session between statuses and checks that its talent map still belongs to its
 * review activity. Each public method loads the session through CalibrateSessionQueryService.
 * Status changes go through updateCalibrateStatus, which stamps modifytime and saves through
 * CalibrateSessionService. beginCalibrate admits only a waiting session, while finishCalibrate
 * sets FINISHED whatever the current status is.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 校准会话应用服务
 */
public class CalibrateSessionApplicationService {

    /**
     * 校准会话开始校准，待开始的会话变为进行中
     *
     * @param sessionId 校准会话id
     * @return "success"，否则为不能开始的原因
     */
    public String beginCalibrate(long sessionId) {
        DynamicObject calibrateSession = new CalibrateSessionQueryService().getCalibrateSession(sessionId);
        // A missing session is reported as a result code rather than an exception, so callers must
        // compare the returned string with "success".
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            return "sessionEmptyError";
        }
        // A session that is already GOING or FINISHED yields calibrateStatusError, so a second
        // begin on the same session is refused.
        if (!HRStringUtils.equals(CalibrateSessionStatusEnum.WAIT_START.getCode(), calibrateSession.getString("calibratestatus"))) {
            return "calibrateStatusError";
        }
        updateCalibrateStatus(calibrateSession, CalibrateSessionStatusEnum.GOING);
        return "success";
    }

    /**
     * 校准会话完成校准
     *
     * @param sessionId 校准会话id
     */
    public void finishCalibrate(long sessionId) {
        DynamicObject calibrateSession = new CalibrateSessionQueryService().getCalibrateSession(sessionId);
        // A missing session is ignored silently, and no status is checked, so even a waiting
        // session is moved straight to FINISHED.
        if (!HRObjectUtils.isEmpty(calibrateSession)) {
            updateCalibrateStatus(calibrateSession, CalibrateSessionStatusEnum.FINISHED);
        }
    }

    /**
     * 校验校准会话的人才地图仍在点评活动中
     *
     * @param sessionId 校准会话id
     * @return 人才地图是否存在
     */
    public boolean validateWaitStartTalentMap(long sessionId) {
        DynamicObject calibrateSession = new CalibrateSessionQueryService().getCalibrateSession(sessionId);
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            return false;
        }
        // talentmap holds the entry id as a string. A session with talentmap "123" matches only an
        // entry whose id reads "123".
        String talentMap = calibrateSession.getString("talentmap");
        DynamicObject reviewActivity = new ReviewActivityQueryService().getReviewActivity(calibrateSession.getLong("reviewactivity.id"));
        if (HRStringUtils.isEmpty(talentMap) || HRObjectUtils.isEmpty(reviewActivity)) {
            return false;
        }
        // An activity with no talent-map entries gives false.
        return reviewActivity.getDynamicObjectCollection("talentmapentry").stream()
                .anyMatch(talentMapEntry -> HRStringUtils.equals(talentMap, talentMapEntry.getString("id")));
    }

    /**
     * The status code and modify time are set on the loaded object, which is then saved as a
     * one-element array.
     */
    private void updateCalibrateStatus(DynamicObject calibrateSession, CalibrateSessionStatusEnum status) {
        calibrateSession.set("calibratestatus", status.getCode());
        calibrateSession.set("modifytime", new Date());
        new CalibrateSessionService().save(new DynamicObject[]{calibrateSession});
    }
}
