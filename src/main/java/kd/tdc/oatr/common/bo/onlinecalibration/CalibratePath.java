/*
 * Mutable holder of the grid cell a person card sits in before and after calibration, each kept as
 * a plain string.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 人员卡片的校准路径，格子写作“名称(编号)”
 */
public class CalibratePath {

    /**
     * 校准前所在格子
     */
    private String beforeCard;

    /**
     * 校准后所在格子
     */
    private String afterCard;

    public String getBeforeCard() {
        return beforeCard;
    }

    /**
     * Stored as given, with no check on the format.
     */
    public void setBeforeCard(String beforeCard) {
        this.beforeCard = beforeCard;
    }

    public String getAfterCard() {
        return afterCard;
    }

    public void setAfterCard(String afterCard) {
        this.afterCard = afterCard;
    }
}
