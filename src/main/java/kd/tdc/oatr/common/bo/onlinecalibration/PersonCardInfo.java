/*
 * Mutable card for one person in online calibration: identity, the before and after cell path,
 * whether and why the person was calibrated, and the recommended talent pools. Getters and setters
 * are plain and do no checks.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * 在线校准人员卡片信息
 */
public class PersonCardInfo {

    private String personNumber;

    private String personName;

    /**
     * 校准路径
     */
    private CalibratePath calibratePath;

    /**
     * 是否已校准
     */
    private boolean calibrated;

    /**
     * 校准原因
     */
    private String reason;

    /**
     * 推荐人才库
     */
    private List<TalentPoolInfo> talentPools;

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    /**
     * Null until set, so readers must allow for a card with no path.
     */
    public CalibratePath getCalibratePath() {
        return calibratePath;
    }

    public void setCalibratePath(CalibratePath calibratePath) {
        this.calibratePath = calibratePath;
    }

    /**
     * Defaults to false until set, because the field is a primitive boolean.
     */
    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<TalentPoolInfo> getTalentPools() {
        return talentPools;
    }

    /**
     * The list is stored by reference, so later changes made by the caller show through this card.
     */
    public void setTalentPools(List<TalentPoolInfo> talentPools) {
        this.talentPools = talentPools;
    }
}
