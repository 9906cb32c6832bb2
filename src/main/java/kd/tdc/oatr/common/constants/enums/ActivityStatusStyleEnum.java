/*
 * Maps the same four activity status codes to display names, which are looked up by code and
 * translated when read.
 */
package kd.tdc.oatr.common.constants.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * 盘点活动状态的展示名称
 */
public enum ActivityStatusStyleEnum {

    WAIT_START("A", "待开始"),
    GOING("B", "进行中"),
    END("C", "已完成"),
    STOP("D", "已终止");

    private final String code;

    private final String name;

    ActivityStatusStyleEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * 按状态编码取枚举，没有对应时为null
     *
     * @param code 状态编码
     * @return 枚举
     */
    public static ActivityStatusStyleEnum getEnumByCode(String code) {
        // Scans all four values in order; a null code matches nothing and yields null, because
        // equals is called on the constant's own code.
        return Arrays.stream(values()).filter(style -> style.code.equals(code)).findFirst().orElse(null);
    }

    public String getName() {
        return ResManager.loadKDString(name, "ActivityStatusStyleEnum_" + ordinal(), "tdc-oatr-common");
    }
}
