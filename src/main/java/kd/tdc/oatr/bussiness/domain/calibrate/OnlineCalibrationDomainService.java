/*
 * Keeps the online calibration rows, one per review object in a calibration session, on a single
 * shared helper. generateOnlineCalibration brings a session's rows in line with a list of review
 * objects: it deletes rows for objects no longer listed and adds blank rows for new ones. Once the
 * rows exist, updateOnlineCalibrateResultBefore reloads them and fills calibratebefore. It takes
 * that value from each review object's map-before entry whose key equals the talent-map key, as
 * found by getCalibrateResultBefore. The remaining methods pass queries, updates and deletes
 * straight to the helper.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 在线校准-领域服务
 */
public class OnlineCalibrationDomainService {

    private static final HRBaseServiceHelper ONLINE_CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 查询在线校准信息
     *
     * @param props   在线校准实体字段
     * @param filters 过滤条件
     * @return 在线校准数据
     */
    public DynamicObject[] queryOnlineCalibrateInfo(String props, QFilter[] filters) {
        return ONLINE_CALIBRATION_HELPER.query(props, filters);
    }

    /**
     * 更新在线校准信息
     *
     * @param onlineCalibrations 在线校准数据
     */
    public void updateOnlineCalibrateInfo(DynamicObject[] onlineCalibrations) {
        ONLINE_CALIBRATION_HELPER.update(onlineCalibrations);
    }

    /**
     * 删除校准会话下的在线校准信息
     *
     * @param calibrateSessionId 校准会话id
     */
    public void deleteByCalibrateSessionId(long calibrateSessionId) {
        // Removes every row of the session, whatever review object it points to.
        ONLINE_CALIBRATION_HELPER.deleteByFilter(new QFilter[]{new QFilter("calibratesession.id", "=", calibrateSessionId)});
    }

    /**
     * 按校准对象生成校准会话的在线校准信息，移除已不在会话中的校准对象
     *
     * @param activityId       点评活动id
     * @param sessionId        校准会话id
     * @param reviewObjIds     校准对象id列表
     * @param reviewObjectData 校准对象数据
     * @param talentMapId      人才地图id
     */
    public void generateOnlineCalibration(long activityId, long sessionId, List<Long> reviewObjIds,
                                          DynamicObject[] reviewObjectData, String talentMapId) {
        QFilter sessionFilter = new QFilter("calibratesession.id", "=", sessionId);
        // Rows of this session whose review object is missing from reviewObjIds are deleted first,
        // so the query below sees only the rows that remain.
        ONLINE_CALIBRATION_HELPER.deleteByFilter(new QFilter[]{sessionFilter, new QFilter("reviewobject.id", "not in", reviewObjIds)});
        Set<Long> existReviewObjIds = Arrays.stream(ONLINE_CALIBRATION_HELPER.query("reviewobject", new QFilter[]{sessionFilter}))
                .map(onlineCalibration -> onlineCalibration.getLong("reviewobject.id")).collect(Collectors.toSet());
        List<DynamicObject> newOnlineCalibrations = new ArrayList<>(reviewObjectData.length);
        for (DynamicObject reviewObject : reviewObjectData) {
            // Set.add returns false for ids already present, which skips both existing rows and
            // repeats within reviewObjectData. With data ids [7, 7, 9] and an existing row for 9,
            // only one row for 7 is added.
            if (!existReviewObjIds.add(reviewObject.getLong("id"))) {
                continue;
            }
            DynamicObject onlineCalibration = ONLINE_CALIBRATION_HELPER.generateEmptyDynamicObject();
            // Each review object must be loaded with person.id and talentfile.employee.id, since
            // those values are copied onto the new row.
            onlineCalibration.set("person", reviewObject.getLong("person.id"));
            onlineCalibration.set("employee", reviewObject.getLong("talentfile.employee.id"));
            onlineCalibration.set("reviewactivity", activityId);
            onlineCalibration.set("reviewobject", reviewObject.getLong("id"));
            onlineCalibration.set("calibratesession", sessionId);
            // Before and result stay blank until calibration starts and the before value is
            // recorded.
            onlineCalibration.set("calibratebefore", "");
            onlineCalibration.set("calibrateresult", "");
            newOnlineCalibrations.add(onlineCalibration);
        }
        ONLINE_CALIBRATION_HELPER.save(newOnlineCalibrations.toArray(new DynamicObject[0]));
    }

    /**
     * 开始校准时记录校准前的人才地图位置
     *
     * @param onlineCalibrationData 在线校准数据
     * @param talentMap             人才地图key
     * @param reviewObjectData      校准对象数据
     */
    public void updateOnlineCalibrateResultBefore(List<DynamicObject> onlineCalibrationData, String talentMap,
                                                  DynamicObject[] reviewObjectData) {
        Map<Long, String> resultBeforeMap = getCalibrateResultBefore(reviewObjectData, talentMap);
        // Full rows are reloaded by id rather than updating the passed objects. Those may carry
        // only a few fields, such as the ones from listOnlineCalibrationData.
        Object[] ids = onlineCalibrationData.stream().map(data -> data.getLong("id")).toArray();
        DynamicObject[] onlineCalibrations = ONLINE_CALIBRATION_HELPER.loadDynamicObjectArray(ids);
        for (DynamicObject onlineCalibration : onlineCalibrations) {
            // A review object without a matching map-before entry gets "", which overwrites any
            // earlier value.
            onlineCalibration.set("calibratebefore", resultBeforeMap.getOrDefault(onlineCalibration.getLong("reviewobject.id"), ""));
        }
        ONLINE_CALIBRATION_HELPER.update(onlineCalibrations);
    }

    /**
     * 表格方式完成校准，保存校准对象
     *
     * @param calibrateObjs 完成校准的校准对象列表
     */
    public void finishCalibrate(List<DynamicObject> calibrateObjs) {
        // The caller's objects are written exactly as they arrive.
        ONLINE_CALIBRATION_HELPER.update(calibrateObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 获取校准对象发起校准时的人才地图位置
     *
     * @param reviewObjects 校准对象数据
     * @param talentMapKey  人才地图key
     * @return 校准对象id-校准前位置
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjects, String talentMapKey) {
        Map<Long, String> resultBeforeMap = new HashMap<>(reviewObjects.length);
        for (DynamicObject reviewObject : reviewObjects) {
            // Only the first entry whose key equals the talent-map key is used. Objects with no
            // such entry are absent from the map, and callers fall back to "".
            reviewObject.getDynamicObjectCollection("entryentity_mapbefore").stream()
                    .filter(mapBefore -> HRStringUtils.equals(talentMapKey, mapBefore.getString("mapbeforekey")))
                    .findFirst()
                    .ifPresent(mapBefore -> resultBeforeMap.put(reviewObject.getLong("id"), mapBefore.getString("mapbeforevalue")));
        }
        return resultBeforeMap;
    }

    /**
     * 查询校准会话下的在线校准数据
     *
     * @param sessionId 校准会话id
     * @return 在线校准数据
     */
    public DynamicObject[] listOnlineCalibrationData(long sessionId) {
        // Selects only id, person, review object and session. That is enough to pass to
        // updateOnlineCalibrateResultBefore, which reloads the full rows.
        return ONLINE_CALIBRATION_HELPER.query("id,person,reviewobject,calibratesession",
                new QFilter[]{new QFilter("calibratesession.id", "=", sessionId)});
    }
}
