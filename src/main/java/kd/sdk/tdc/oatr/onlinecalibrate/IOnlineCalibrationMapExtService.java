package kd.sdk.tdc.oatr.onlinecalibrate;

import java.util.Map;

/**
 * 在线校准-人才九宫格扩展服务
 */
public interface IOnlineCalibrationMapExtService {

    /**
     * 修改或增加地图数据
     *
     * @param mapData 地图数据
     */
    void modifyCalibrationMapData(Map<String, Object> mapData);
}
