/*
 * Carries one vid update: the entity, the field (possibly written entry.field), the historical
 * vids to look for and the vid to write in their place. Values are set only in the constructor and
 * there are no setters.
 */
package kd.tdc.oatr.bussiness.domain.vid;

import java.util.List;

/**
 * 更新历史vid参数
 */
public class UpdateVidDto {

    /**
     * 引用历史vid的实体编码
     */
    private String entityNumber;

    /**
     * vid字段，分录中的字段写作 分录.字段，如 adminorgentry.adminorgvid
     */
    private String vidField;

    /**
     * 历史vid
     */
    private List<Long> historyVids;

    /**
     * 当前vid
     */
    private Long vid;

    /**
     * No null checks are made. The list is stored as given and not copied, so later changes by the
     * caller show through the getter.
     */
    public UpdateVidDto(String entityNumber, String vidField, List<Long> historyVids, Long vid) {
        this.entityNumber = entityNumber;
        this.vidField = vidField;
        this.historyVids = historyVids;
        this.vid = vid;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getVidField() {
        return vidField;
    }

    public List<Long> getHistoryVids() {
        return historyVids;
    }

    public Long getVid() {
        return vid;
    }
}
