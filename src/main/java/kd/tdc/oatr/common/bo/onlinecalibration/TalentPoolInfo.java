/*
 * Mutable pair of a talent pool id and the reason a person is recommended to that pool, with plain
 * accessors.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 推荐人才库
 */
public class TalentPoolInfo {

    /**
     * 人才库id
     */
    private Long id;

    /**
     * 推荐理由
     */
    private String reason;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
