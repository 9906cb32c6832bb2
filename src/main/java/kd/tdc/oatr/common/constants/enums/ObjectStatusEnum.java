/*
 * Lists the five states of a review object, with codes A to E returned by getCode.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点对象状态
 */
public enum ObjectStatusEnum {

    /**
     * 未加入
     */
    UN_IN("A"),
    /**
     * 待开始
     */
    WAIT_START("B"),
    /**
     * 进行中-未盘点
     */
    GOING_UNCHECK("C"),
    /**
     * 已终止盘点
     */
    STOP_REVIEW("D"),
    /**
     * 已完成
     */
    END("E");

    private final String code;

    ObjectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
