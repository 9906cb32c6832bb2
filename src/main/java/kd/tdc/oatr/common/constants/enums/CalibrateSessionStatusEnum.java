/*
 * Lists three calibration session states, with codes A to C returned by getCode.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 校准会话状态
 */
public enum CalibrateSessionStatusEnum {

    /**
     * 待开始
     */
    WAIT_START("A"),
    /**
     * 进行中
     */
    GOING("B"),
    /**
     * 已完成
     */
    FINISHED("C");

    private final String code;

    CalibrateSessionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
