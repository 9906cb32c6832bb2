/*
 * Lists the four review activity states, each with a one-letter code from A to D that getCode
 * returns.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点活动状态
 */
public enum ActivityStatusEnum {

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
    END("C"),
    /**
     * 已终止
     */
    STOP("D");

    private final String code;

    ActivityStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
