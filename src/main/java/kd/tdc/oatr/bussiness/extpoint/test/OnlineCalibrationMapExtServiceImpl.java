/*
 * Enriches the talent nine-grid payload of an online calibration session before it is returned. It
 * walks data → talentMapInfo → gridPersonInfo → personInfo and makes two passes over the grids.
 * The first pass collects each person's calibratePath and a per-person post level map, which is
 * then attached to the data map. Next, getReviewObjectBeforeResult loads each person's nine-grid
 * result from when calibration started, keyed by person id. The second pass combines those values
 * with the beforeCard and afterCard of the path and writes a two-item calibrateImg list into every
 * person's map, changing the caller's map in place.
 */
package kd.tdc.oatr.bussiness.extpoint.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.tdc.oatr.onlinecalibrate.IOnlineCalibrationMapExtService;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;

/**
 * @Description: 在线校准中-人才九宫格（活动卡片） 插件
 */
public class OnlineCalibrationMapExtServiceImpl implements IOnlineCalibrationMapExtService {

    private static final Log LOGGER = LogFactory.getLog(OnlineCalibrationMapExtServiceImpl.class);

    /**
     * 修改或增加地图数据
     * <p>
     *
     * @param mapData 地图数据
     */
    @Override
    public void modifyCalibrationMapData(Map<String, Object> mapData) {
        // Every step is wrapped so that a bad cast, a non-numeric session id or a failing query is
        // only logged. Changes made before the failure stay in mapData.
        try {
            LOGGER.info("modifyCalibrationMapData begin");
            // Each missing level (null map, no data, blank session id, no talentMapInfo, no grids)
            // returns early and leaves mapData unchanged.
            if (mapData == null) {
                return;
            }
            // 九宫格数据
            Map<String, Object> onlineCalibrationInfo = (Map<String, Object>) mapData.get("data");
            if (onlineCalibrationInfo == null) {
                return;
            }
            // 校准会话ID主键
            String calibrateSessionId = Optional.ofNullable(onlineCalibrationInfo.get("calibrateSessionId")).map(Object::toString).orElse(null);
            if (HRStringUtils.isEmpty(calibrateSessionId)) {
                return;
            }
            Map<String, Object> talentMapInfo = (Map<String, Object>) onlineCalibrationInfo.get("talentMapInfo");
            if (talentMapInfo == null) {
                return;
            }
            // 各个格子详情
            List<Map<String, Object>> gridPersonInfos = (List<Map<String, Object>>) talentMapInfo.get("gridPersonInfo");
            if (CollectionUtils.isEmpty(gridPersonInfos)) {
                return;
            }
            // Both maps are keyed by person id. If a person appears in more than one grid, the
            // entry seen last wins.
            Map<String, String> postLevelMap = new HashMap<>();
            Map<String, Map<String, Object>> calibratePathMap = new HashMap<>(16);
            gridPersonInfos.forEach(gridPersonInfo -> {
                List<Map<String, Object>> personInfos = (List<Map<String, Object>>) gridPersonInfo.get("personInfo");
                if (CollectionUtils.isEmpty(personInfos)) {
                    return;
                }
                // 按人员进行处理
                personInfos.forEach(personInfo -> {
                    String personId = Optional.ofNullable(personInfo.get("personId")).map(Object::toString).orElse(null);
                    if (HRStringUtils.isEmpty(personId)) {
                        return;
                    }
                    Map<String, Object> calibratePath = (Map<String, Object>) personInfo.get("calibratePath");
                    // A null calibratePath is still stored. The second pass then treats that
                    // person as having no before or after card.
                    calibratePathMap.put(personId, calibratePath);
                    postLevelMap.put(personId,"test copy");
                });
            });

            // 测试数据-返回岗位信息
            onlineCalibrationInfo.put("postLevelMap", postLevelMap);
            // 获取发起校准时的结果
            Map<String, String> reviewObjectResultUrlMap = getReviewObjectBeforeResult(calibrateSessionId);

            // 返回校准结果
            OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
            // This pass reads the path through calibratePathMap rather than from personInfo
            // directly. A person listed twice therefore uses the last path collected in the first
            // pass.
            gridPersonInfos.forEach(gridPersonInfo -> {
                List<Map<String, Object>> personInfos = (List<Map<String, Object>>) gridPersonInfo.get("personInfo");
                if (CollectionUtils.isEmpty(personInfos)) {
                    return;
                }
                // 按人员进行处理
                personInfos.forEach(personInfo -> {
                    String personId = Optional.ofNullable(personInfo.get("personId")).map(Object::toString).orElse(null);
                    if (HRStringUtils.isEmpty(personId)) {
                        return;
                    }
                    String calibrateSessionBeforeResult = null;
                    String reviewObjectBeforeResult = reviewObjectResultUrlMap.get(personId);
                    // The helper maps persons without a matching before entry to an empty string.
                    // Those values fail this check and stay empty instead of being converted to a
                    // path.
                    if (HRStringUtils.isNotEmpty(reviewObjectBeforeResult)) {
                        // 校准前人才九宫格结果转换为路径
                        reviewObjectBeforeResult = calibrationApplicationService.transCalibratePositionToPath(reviewObjectBeforeResult);
                    }
                    String calibrateAfterResult = null;
                    Map<String, Object> calibratePath = calibratePathMap.get(personId);
                    if (calibratePath != null) {
                        calibrateSessionBeforeResult = Optional.ofNullable(calibratePath.get("beforeCard")).map(Object::toString).orElse(null);
                        calibrateAfterResult = Optional.ofNullable(calibratePath.get("afterCard")).map(Object::toString).orElse(null);
                    }

                    // For example, beforeCard "A" and afterCard "B" give "calibrateSessionUrl:A ~
                    // B". An absent card is formatted as the text null.
                    String calibrateSessionUrl = String.format("calibrateSessionUrl:%s ~ %s", calibrateSessionBeforeResult, calibrateAfterResult);
                    // Uses the before result from the review object, not from the session path,
                    // but the same after card. Both strings therefore end with the same value.
                    String reviewObjectResultUrl = String.format("reviewObjectResultUrl:%s ~ %s", reviewObjectBeforeResult, calibrateAfterResult);
                    List<String> calibrateImg = new ArrayList<>(2);
                    calibrateImg.add(calibrateSessionUrl);
                    calibrateImg.add(reviewObjectResultUrl);

                    // Overwrites any existing calibrateImg on the person. The list always holds
                    // the session string first and the review-object string second.
                    personInfo.put("calibrateImg", calibrateImg);
                });
            });
            LOGGER.info("modifyCalibrationMapData end");
        } catch (Exception e) {
            LOGGER.error("modifyCalibrationMapData error", e);
        }

    }

    /**
     * 获取人才九宫格结果
     * <p>
     *
     * @param calibrateSessionId 校准会话id
     */
    private Map<String, String> getReviewObjectBeforeResult(String calibrateSessionId) {
        // Returned unchanged, so empty, when the session has no review objects or the
        // before-result lookup gives nothing.
        Map<String, String> reviewObjectResultUrlMap = new HashMap<>(16);
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        // 查询校准会话
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.valueOf(calibrateSessionId));
        // 九宫格的key
        String talentMapKey = calibrateSession.getString("talentmap");

        OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
        // 查询校准会话下的所有人员的在线校准
        DynamicObject[] onlineCalibrateData = onlineCalibrationQueryService.getOnlineCalibrationOriginalData(Long.valueOf(calibrateSessionId));

        // 从在线校准获取所有人员的评估对象
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        // Gathers the review object id of every online calibration row in the session, one id per
        // row.
        List<Long> reviewObjectIds = Arrays.stream(onlineCalibrateData)
                .map(onlineCalibrate -> onlineCalibrate.getLong("reviewobject.id"))
                .collect(Collectors.toList());
        // 查询评估对象
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjectIds);
        // 存在才进行处理
        if (reviewObjectData.length > 0) {
            // 获取某个九宫格的校准结果（发起校准时的结果）
            OnlineCalibrationApplicationService onlineCalibrationApplicationService = new OnlineCalibrationApplicationService();
            // The returned map serves only as a gate here. The values put into the result come
            // from each review object's entryentity_mapbefore entries.
            Map<Long, String> reviewObjectBeforeResultMap = onlineCalibrationApplicationService
                    .getCalibrateResultBefore(reviewObjectData, talentMapKey);
            // 存在才进行处理
            if (reviewObjectBeforeResultMap != null && !reviewObjectBeforeResultMap.isEmpty()) {
                // 返回 校准会话发起时单活动人员格式结果(人员Id，九宫格结果)
                reviewObjectResultUrlMap = Arrays.stream(reviewObjectData).collect(
                        Collectors.toMap(reviewObject -> reviewObject.getString("person.id"),
                                reviewObject -> {
                                    // 获取人才九宫格-发起校准时结果
                                    DynamicObjectCollection entryEntityMapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                                    // Takes the first entry whose mapbeforekey equals the
                                    // session's talentmap key. For key "K" and entries (K1→"x",
                                    // K→"y"), the value is "y". When there are no entries or no
                                    // match, the value is "".
                                    if (CollectionUtils.isNotEmpty(entryEntityMapBefore)) {
                                        Optional<DynamicObject> mapBeforeObj = entryEntityMapBefore.stream()
                                                .filter(mapBefore -> HRStringUtils.equals(talentMapKey, mapBefore.getString("mapbeforekey")))
                                                .findFirst();
                                        if (mapBeforeObj.isPresent()) {
                                            return mapBeforeObj.get().getString("mapbeforevalue");
                                        }
                                    }
                                    return "";
                                }));
            }
        }
        return reviewObjectResultUrlMap;
    }


}
