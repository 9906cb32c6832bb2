/*
 * Runs online calibration of review objects within a calibration session. It creates or clears a
 * session's calibration rows from review objects, starts a session by filling in pre-calibration
 * grid positions, and saves per-person grid results and recommended talent pools from card data.
 * Finishing pushes final positions to review objects and then closes the session. Each method
 * creates fresh domain, query and application service instances, so the class holds no state
 * beyond its logger. Positions are stored as "number-name" while card paths use "name(number)",
 * and the two converters translate between these forms. History lookup and talent recommendation
 * sync read stored rows back, the latter forwarding them to a remote talent pool service.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

public class OnlineCalibrationApplicationService {
    private static final Log LOGGER = LogFactory.getLog(OnlineCalibrationApplicationService.class);

    /**
     * 更新点评活动中的校准结果
     *
     * @param calSessionId      校准结果所在的校准会话id
     * @param personCardInfoMap 更新的数据
     */
    public String updateOnlineCalibrateResult(Long calSessionId, Map<String, PersonCardInfo> personCardInfoMap) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        // Only rows of this session whose person id is a key of the map are loaded; keys are
        // person ids as decimal strings, so a non-numeric key makes Long.valueOf throw before any
        // query runs.
        QFilter sessionFilter = new QFilter("calibratesession.id", "=", calSessionId);
        List<Long> personIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        personCardInfoMap.keySet().forEach(str -> personIds.add(Long.valueOf(str)));
        QFilter personFilter = new QFilter("person.id", "in", personIds);
        // The talent pool entry fields are loaded so the entry can be cleared and rebuilt below,
        // and modifier and modifytime are loaded so they can be stamped and saved.
        DynamicObject[] onlineCalFromDB = calibrationDomainService.queryOnlineCalibrateInfo(
                "id,person,calibrateresult,calibratereason,reviewobject,modifier,modifytime," +
                        "entryentity_rectalentpool.talentpool,entryentity_rectalentpool.reason",
                new QFilter[]{sessionFilter, personFilter});
        // When no matching rows exist, "deleted" is returned and nothing is saved; callers tell
        // this apart from "success".
        if (null == onlineCalFromDB || onlineCalFromDB.length == 0) {
            return "deleted";
        }
        Date now = new Date();
        for (DynamicObject onlineCalInfo : onlineCalFromDB) {
            // The person id is read as a string so it matches the map's string keys; rows without
            // a card entry are left unchanged but still go into the batch update.
            String personId = onlineCalInfo.getString("person.id");
            PersonCardInfo personCardInfo = personCardInfoMap.get(personId);
            if (personCardInfo == null) {
                continue;
            }
            CalibratePath calibratePath = personCardInfo.getCalibratePath();
            // The same current user id is used for every row of this request.
            long currUserId = RequestContext.get().getCurrUserId();
            // Without a calibrate path, the stored result and reason are kept and only the talent
            // pool entry is rewritten.
            if (calibratePath != null) {
                String afterCalibratePath = calibratePath.getAfterCard();
                // An uncalibrated card clears the result to an empty string; a calibrated one
                // converts the after-card path, e.g. "Star(2)" becomes "2-Star".
                String calibrateResult = personCardInfo.isCalibrated() ? transCalibratePathToPosition(afterCalibratePath) : "";
                String calibrateReason = personCardInfo.getReason();
                onlineCalInfo.set("calibrateresult", calibrateResult);
                // A null or empty reason is stored as an empty string rather than null.
                onlineCalInfo.set("calibratereason", HRStringUtils.isNotEmpty(calibrateReason) ? calibrateReason : "");
                onlineCalInfo.set("modifier", currUserId);
                onlineCalInfo.set("modifytime", now);
            }
            DynamicObjectCollection recTalentPoolCol = onlineCalInfo.getDynamicObjectCollection("entryentity_rectalentpool");
            List<TalentPoolInfo> talentPools = personCardInfo.getTalentPools();
            // The entry is always cleared, so a card with null or empty talent pools removes every
            // recommended pool from that row.
            recTalentPoolCol.clear();
            if (!CollectionUtils.isEmpty(talentPools)) {
                talentPools.forEach(talentPool -> {
                    DynamicObject newTalentPool = recTalentPoolCol.addNew();
                    newTalentPool.set("talentpool", talentPool.getId());
                    newTalentPool.set("reason", talentPool.getReason());
                    // Modifier and time are stamped when at least one pool is added; clearing
                    // pools alone stamps nothing unless a calibrate path was present.
                    onlineCalInfo.set("modifier", currUserId);
                    onlineCalInfo.set("modifytime", now);
                });
            }
        }
        // All loaded rows are saved in one batch, including rows that were skipped.
        calibrationDomainService.updateOnlineCalibrateInfo(onlineCalFromDB);
        return "success";
    }

    /**
     * 同步校准对象表中的在线校准信息
     *
     * @param activityId           点评活动id
     * @param calibrateSessionId   校准会话id
     * @param reviewObjIds         校准对象id列表
     * @param talentMapId          人才地图id
     */
    public void syncOnlineCalibrationData(long activityId,long calibrateSessionId, List<Long> reviewObjIds, String talentMapId) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        // An empty id list means the session has no objects left, so its rows are deleted instead
        // of generated; a null list would throw here.
        if (reviewObjIds.isEmpty()) {
            calibrationDomainService.deleteByCalibrateSessionId(calibrateSessionId);
            return;
        }
        // 查询校准对象数据
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        // Rows are generated from the loaded review object data together with the activity,
        // session and talent map ids.
        calibrationDomainService.generateOnlineCalibration(activityId,calibrateSessionId, reviewObjIds, reviewObjectData, talentMapId);
    }

    /**
     * 开始校准
     *
     * @param onlineCalibrationData 校准对象表选中数据
     */
    public void beginCalibrate(List<DynamicObject> onlineCalibrationData) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        // An empty selection returns without starting the session.
        if (CollectionUtils.isEmpty(onlineCalibrationData)) {
            return;
        }
        // The session id is taken from the first row, so all selected rows must belong to one
        // session.
        long sessionId = onlineCalibrationData.get(0).getLong("calibratesession.id");
        //校准会话开始校准
        String beginCalibrate = sessionApplicationService.beginCalibrate(sessionId);
        // Any result other than "success" stops here, before positions are touched, and the
        // returned reason is discarded.
        if (!HRStringUtils.equals(beginCalibrate, "success")) {
            return;
        }
        //校准人才地图
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        String talentMap = calibrateSession.getString("talentmap");
        List<Long> reviewObjIds = onlineCalibrationData.stream().map(onlineOriginalObj -> onlineOriginalObj.getLong("reviewobject.id")).collect(Collectors.toList());
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        // The domain service fills pre-calibration positions for the selected rows from the review
        // object data under this talent map.
        calibrationDomainService.updateOnlineCalibrateResultBefore(onlineCalibrationData, talentMap, reviewObjectData);
    }

    /**
     * 表格方式完成校准
     *
     * @param calibrateObjs 完成校准的校准对象列表
     */
    public void finishCalibrate(List<DynamicObject> calibrateObjs) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
        if (CollectionUtils.isEmpty(calibrateObjs)) {
            return;
        }
        // The session id comes from the first row, so all rows must share one session; a missing
        // session ends the call with nothing updated.
        long sessionId = calibrateObjs.get(0).getLong("calibratesession.id");
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            return;
        }
        String talentMapKey = calibrateSession.getString("talentmap");
        // Each review object id maps to its final position: the calibrated result when non-empty,
        // otherwise the pre-calibration position, so an untouched object keeps its prior cell
        // (result "" and before "2-Star" gives "2-Star"). Duplicate ids keep the later row's
        // value.
        Map<Long, String> calibrateResultMap = calibrateObjs.stream().collect(Collectors.toMap(calibrateObj -> calibrateObj.getLong("reviewobject.id"),
                calibrateObj -> {
                    String calibrateResult = calibrateObj.getString("calibrateresult");
                    if (HRStringUtils.isNotEmpty(calibrateResult)) {
                        return calibrateResult;
                    }
                    return calibrateObj.getString("calibratebefore");
                }, (v1, v2) -> v2));
        // Ids come from the map keys, so duplicates are already collapsed.
        List<Long> reviewObjIds = new ArrayList<>(calibrateResultMap.keySet());
        // 1. 更新在线校准校准对象
        calibrationDomainService.finishCalibrate(calibrateObjs);
        // 2. 更新点评对象校准结果
        reviewApplicationService.updateCalibrateResult(reviewObjIds, calibrateResultMap, talentMapKey, sessionId);
        // 3. 更新校准会话 - 状态
        sessionApplicationService.finishCalibrate(sessionId);
    }

    /**
     * Delegates recording of collaboration business data for the activity to the review activity
     * service.
     */
    public void recordCollaborationBusinessData(long activityId) {
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
        reviewApplicationService.recordCollaborationBusinessData(activityId);
    }

    /**
     * Returns the domain service's map of pre-calibration positions unchanged.
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjectData, String talentMapKey) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        return calibrationDomainService.getCalibrateResultBefore(reviewObjectData, talentMapKey);
    }

    /**
     * 校验校准前置条件
     *
     * @param activityId              点评活动id
     * @param sessionId               校准会话id
     * @param collaborationFlag       协同标识
     * @param requireCalibrateStatus  校准状态条件
     * @return 校验结果
     */
    public List<String> validateCalibrateCondition(long activityId, long sessionId, String collaborationFlag, List<String> requireCalibrateStatus) {
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        // Failures are collected as error codes rather than thrown; an empty list means every
        // check passed.
        List<String> errorMsg = new ArrayList<>(10);
        // 点评活动状态 - 进行中
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        // A missing activity returns at once, since later checks need it; a wrong activity status
        // is recorded but checking continues.
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            errorMsg.add("activityEmptyError");
            return errorMsg;
        }
        String activityStatus = reviewActivity.getString("activitystatus");
        if (!HRStringUtils.equals(ActivityStatusEnum.GOING.getCode(), activityStatus)) {
            errorMsg.add("activityStatusError");
        }
        //获取校准会话数据
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        // A missing session returns early, keeping any activity status error already added.
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            errorMsg.add("sessionEmptyError");
            return errorMsg;
        }
        // 人才地图存在
        boolean isMapExists = sessionApplicationService.validateWaitStartTalentMap(sessionId);
        if (!isMapExists) {
            errorMsg.add("talentMapError");
        }
        // 协同 并且必须是发起人
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            DynamicObjectCollection organizers = calibrateSession.getDynamicObjectCollection("organizers");
            if (CollectionUtils.isEmpty(organizers)) {
                errorMsg.add("organizerError");
                return errorMsg;
            }
            // Organizer user ids are read from the multi-base-data field "fbasedataid_id", and
            // contains compares them with the autoboxed current user id.
            List<Long> organizerIds = organizers.stream().map(organizer -> organizer.getLong("fbasedataid_id")).collect(Collectors.toList());
            long currUserId = RequestContext.get().getCurrUserId();
            if (!organizerIds.contains(currUserId)) {
                errorMsg.add("organizerError");
            }
        }
        // 校准会话状态
        String curCalibrateStatus = calibrateSession.getString("calibratestatus");
        // The session status must be one of the requested statuses; a null list would throw here.
        if (!requireCalibrateStatus.contains(curCalibrateStatus)) {
            errorMsg.add("calibrateStatusError");
        }
        return errorMsg;
    }

    /**
     * 查询校准对象所在点评工具
     * @param sessionId  校准会话id
     * @return 点评工具id列表
     */
    public List<Long> queryOnlineCalibrateReviewTool(long sessionId){
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        DynamicObject[] onlineCalibrationData = calibrationDomainService.listOnlineCalibrationData(sessionId);
        // Review object ids are collected in row order and then resolved to their review groups,
        // which are returned as the tool ids.
        List<Long> reviewObjIds = Arrays.stream(onlineCalibrationData).map(onlineCalibration -> HRDyObjectPropUtil.getId(onlineCalibration.getDynamicObject("reviewobject"))).collect(Collectors.toList());
        return reviewObjectQueryService.getReviewObjectReviewGroup(reviewObjIds);
    }

    /**
     * 查询在线校准数据
     * @param props   在线校准实体字段
     * @param filters 过滤条件
     * @return 在线校准数据
     */
    public DynamicObject[] queryOnlineCalibrate(String props, QFilter[] filters){
        // Thin pass-through to the domain query, with the given field list and filters.
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        return calibrationDomainService.queryOnlineCalibrateInfo(props,filters);
    }

    /**
     * 将九宫格的校准路径转为宽表中的位置信息
     *
     * @param calibratePath 路径名称，天才(1)
     * @return 校准位置信息，1-天才
     */
    public String transCalibratePathToPosition(String calibratePath) {
        if (HRStringUtils.isEmpty(calibratePath)) {
            return "";
        }
        calibratePath = calibratePath.trim();
        // Splitting on either parenthesis turns "Star(2)" into ["Star", "2"]; trailing empty
        // strings are dropped, so the last element is the number.
        String[] split = calibratePath.split("[()]");
        // A path with no parenthesis yields one element and maps to an empty string.
        if (split.length < 2) {
            return "";
        }
        String gridNumber = split[split.length - 1];
        // The name is the text before "(", found by removing the number plus two parentheses from
        // the end: "Star(2)" has length 7, 7 - 1 - 2 = 4, giving "Star"; this relies on the path
        // ending with ")".
        String gridName = calibratePath.substring(0, calibratePath.length() - gridNumber.length() - 2);
        // Both arguments are strings, so MessageFormat applies no number formatting and gives
        // "2-Star".
        return MessageFormat.format("{0}-{1}", gridNumber, gridName);
    }

    /**
     * 将九宫格的校准位置转为校准路径信息
     *
     * @param calibratePosition 校准位置，1-天才、2-明星
     * @return 校准路径，天才(1)
     */
    public String transCalibratePositionToPath(String calibratePosition) {
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        }
        calibratePosition = calibratePosition.trim();
        // Splitting on "-" only checks that a hyphen is followed by text; "2-Star" gives ["2",
        // "Star"], while "2" or "2-" maps to an empty string.
        String[] split = calibratePosition.split("-");
        if (split.length < 2) {
            return "";
        }
        String gridNumber = split[0];
        // The name is everything after the first hyphen, so hyphenated names survive: "3-A-B"
        // becomes "A-B(3)".
        String gridName = calibratePosition.substring(gridNumber.length() + 1);
        return MessageFormat.format("{0}({1})", gridName, gridNumber);
    }

    /**
     * 查询校准历史数据
     *
     * @param sessionId 校准列表会话id
     * @param talentMapId 人才地图方案
     * @param reviewObjIds 校准对象ids
     * @return 校准历史数据 key-校准对象id
     */
    public Map<Long, List<Map<String, String>>> queryCalibrationHistory(long sessionId,String talentMapId,List<Long> reviewObjIds) {
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        OnlineCalibrationQueryService calibrationQueryService = new OnlineCalibrationQueryService();
        DynamicObject  calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        // The current session is not checked for null before its modify time is read.
        Date modifyTime = calibrateSession.getDate("modifytime");
        //查询当前校准会话的修改时间，和相同人才地图下的校准会话修改时间
        DynamicObject[] sessionObjs = calSessionQueryService.listCalibrateSessionByTalentMap(talentMapId);
        // Only other sessions on the same talent map modified strictly before the current one
        // count as history; a session with no modify time on either side is excluded.
        List<Long> sessionObjIds =  Arrays.stream(sessionObjs).filter(sessionObj -> {
            Date time = sessionObj.getDate("modifytime");
            boolean isBefore = false;
            if(time != null && modifyTime != null){
                isBefore =  time.before(modifyTime);
            }
            boolean isNotCurrentSession = sessionObj.getLong("id") != sessionId;
            //修改时间早于当前会话，并且不是当前的校准会话
            return isNotCurrentSession && isBefore;
        }).map(sessionObj -> sessionObj.getLong("id")).collect(Collectors.toList());
        //根据校准对象和历史校准会话，查询在线校准对象
        DynamicObject[] onlineCalibrationObjs = calibrationQueryService.listOnlineCalibrationByReviewObject(reviewObjIds,sessionObjIds);
        //历史数据按校准会话修改时间降序
        List<DynamicObject> onlineCalibrationObjList = Arrays.asList(onlineCalibrationObjs);
        // Arrays.asList gives a fixed-size view that can still be sorted in place; rows are
        // ordered newest session first, with null rows and null dates placed first.
        onlineCalibrationObjList.sort((o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            Date date1 = o1.getDate("calibratesession.modifytime");
            Date date2 = o2.getDate("calibratesession.modifytime");
            if (date1 == null && date2 == null) {
                return 0;
            }
            if (date1 == null) {
                return -1;
            }
            if (date2 == null) {
                return 1;
            }
            if (date1.after(date2)) {
                return -1;
            } else if (date2.after(date1)){
                return 1;
            }
            return 0;
        });
        //组装历史数据返回
        Map<Long, List<Map<String, String>>> calibrationHistoryData = new HashMap<>(reviewObjIds.size());
        for(DynamicObject onlineCalibrationObj : onlineCalibrationObjList) {
            Long reviewObjId = onlineCalibrationObj.getLong("reviewobject.id");
            List<Map<String, String>> hisDataList = calibrationHistoryData.get(reviewObjId);
            // The list is created on first sight of an object and put back into the map on every
            // pass.
            if(hisDataList == null){
                hisDataList = new ArrayList<>(10);
            }
            // These four keys are the fields handed back for each history entry.
            Map<String, String> hisDataMap = new HashMap<>(5);
            String sessionName = onlineCalibrationObj.getString("calibratesession.name");
            String beforeCalibrate = onlineCalibrationObj.getString("calibratebefore");
            String calibrateResult = onlineCalibrationObj.getString("calibrateresult");
            String calibrateReason = onlineCalibrationObj.getString("calibratereason");
            hisDataMap.put("sessionName",sessionName);
            hisDataMap.put("beforeCalibrate",beforeCalibrate);
            hisDataMap.put("calibrateResult",calibrateResult);
            hisDataMap.put("calibrateReason",calibrateReason);
            hisDataList.add(hisDataMap);
            calibrationHistoryData.put(reviewObjId,hisDataList);
        }
        return calibrationHistoryData;
    }

    /**
     * 在线校准推荐候选人
     * @param onlineCalibrationIds 在线校准id
     * @return 推荐结果
     */
    public Map<String, Object> syncOnlineCalibrationRecommendTalent(List<Long> onlineCalibrationIds) {
        // Empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(onlineCalibrationIds)) {
            LOGGER.warn("OnlineCalibrationApplicationService.syncOnlineCalibrationRecommendTalent onlineCalibrationIds is empty");
            return Collections.emptyMap();
        }
        LOGGER.info("OnlineCalibrationApplicationService.syncOnlineCalibrationRecommendTalent onlineCalibrationIds : {}", onlineCalibrationIds);
        DynamicObject[] onlineCalibrations = queryOnlineCalibrate("reviewactivity.createorg.id,employee.id,entryentity_rectalentpool.talentpool,entryentity_rectalentpool.reason",
                new QFilter[]{new QFilter("id", "in", onlineCalibrationIds)});
        // When none of the ids match a row, an empty map is returned, the same as for empty input.
        if (onlineCalibrations.length == 0) {
            LOGGER.error("OnlineCalibrationApplicationService.syncOnlineCalibrationRecommendTalent onlineCalibrations is empty");
            return Collections.emptyMap();
        }
        Map<String, Object> saveTalentRecommendDataMap = constructSaveTalentRecommendDataMap(onlineCalibrations);

        // The "data" list is empty when no row has recommended pools; then a map holding data as
        // null is returned instead of calling the remote service.
        List<Map<String, Object>> data = (List<Map<String, Object>>) saveTalentRecommendDataMap.get("data");
        if (CollectionUtils.isEmpty(data)) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("data", null);
            return result;
        }
        try {
            LOGGER.info("OnlineCalibrationApplicationService.syncOnlineCalibrationRecommendTalent saveTalentRecommendDataMap {}", saveTalentRecommendDataMap);
            // Calls saveTalentRecommend of ITALPService in the talp app of cloud tdc with the
            // whole map as its single argument; any exception is logged and becomes an empty map.
            Map<String, Object> syncResult = (Map<String, Object>) HRMServiceHelper.invokeBizService("tdc", "talp",
                    "ITALPService", "saveTalentRecommend", new Object[]{saveTalentRecommendDataMap});
            LOGGER.info("OnlineCalibrationApplicationService.syncOnlineCalibrationRecommendTalent syncResult {}", syncResult);
            return syncResult;
        } catch (Exception exception) {
            LOGGER.error("OnlineCalibrationApplicationService.syncOnlineCalibrationRecommendTalent error", exception);
            return Collections.emptyMap();
        }
    }

    private Map<String, Object> constructSaveTalentRecommendDataMap(DynamicObject[] onlineCalibrations){
        // The organization comes from the first row only, so the array must be non-empty, which
        // the caller ensures.
        long createOrgId = onlineCalibrations[0].getLong("reviewactivity.createorg.id");

        Map<String, Object> recommendTalentInfoMap = Maps.newHashMapWithExpectedSize(5);
        recommendTalentInfoMap.put("org", createOrgId);
        // The same fixed recommend source id is sent with every request.
        recommendTalentInfoMap.put("recommendsource", 1737001619649838080L);

        List<Map<String, Object>> recommendTalentData = Lists.newArrayListWithCapacity(10);

        // The current user is recorded as recommender on every entry.
        long currUserId = RequestContext.get().getCurrUserId();

        // Rows with no recommended pools are dropped; the inner check repeats this filter.
        Arrays.stream(onlineCalibrations).filter(onlineCalibration -> !onlineCalibration.getDynamicObjectCollection("entryentity_rectalentpool").isEmpty()).forEach(onlineCalibration -> {
            DynamicObjectCollection recTalentPoolEntry = onlineCalibration.getDynamicObjectCollection("entryentity_rectalentpool");
            if (!recTalentPoolEntry.isEmpty()) {
                long employeeId = onlineCalibration.getLong("employee.id");
                // One entry is built per recommended pool row, so two rows with two and one pools
                // give three entries.
                List<Map<String, Object>> talentInfos = recTalentPoolEntry.stream().map(recTalentPool -> {
                    Map<String, Object> talentInfoMap = Maps.newHashMapWithExpectedSize(4);
                    talentInfoMap.put("employee", employeeId);
                    talentInfoMap.put("recommendintopool", recTalentPool.getLong("talentpool.id"));
                    talentInfoMap.put("recommendemp", currUserId);
                    talentInfoMap.put("recommendreason",recTalentPool.getString("reason"));
                    return talentInfoMap;
                }).collect(Collectors.toList());
                recommendTalentData.addAll(talentInfos);
            }
        });
        recommendTalentInfoMap.put("data",recommendTalentData);
        return recommendTalentInfoMap;
    }

}
