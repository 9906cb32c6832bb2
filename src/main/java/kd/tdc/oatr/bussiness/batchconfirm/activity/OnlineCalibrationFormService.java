/*
 * Backs an online calibration form plugin by reading the session id ("calSessionId") and activity
 * id ("activityId") from the form's custom parameters and handing the real queries and updates to
 * the application and query services. A save flow runs validateCalibrate and showCalibrateErrorMsg
 * for session-level checks. It then runs validateCalibratePerson, which collects one message per
 * person and strips those people from the map, then updateCalibrationInfo, which writes the rest
 * in one transaction scope. showValidateResult lists the rejected people in a modal result form.
 * setReviewActivityInfo separately fills the header labels. Nothing is kept between calls; each
 * method creates its own service instances.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusStyleEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * Description 在线校准表单服务
 */
public class OnlineCalibrationFormService {

    /**
     * Written to only when the transactional save in updateCalibrationInfo fails.
     */
    private static final Log LOG = LogFactory.getLog(OnlineCalibrationFormService.class);

    /**
     * 校验是否满足校准条件
     *
     * @param formPlugin 表单插件
     * @return 校验错误标识
     */
    public List<String> validateCalibrate(AbstractFormPlugin formPlugin) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        FormShowParameter showParameter = formPlugin.getView().getFormShowParameter();
        // A missing activity or session id returns an empty list, which showCalibrateErrorMsg
        // treats as success, so a form opened without these parameters skips the check entirely.
        Object activityIdObj = showParameter.getCustomParam("activityId");
        if (activityIdObj == null) {
            return new ArrayList<>(0);
        }
        Object sessionIdObj = showParameter.getCustomParam("calSessionId");
        if (sessionIdObj == null) {
            return new ArrayList<>(0);
        }
        long sessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        // Cast straight to String and passed through unchanged, so it may be null when the
        // parameter was never set.
        String collaborationFlag = (String) showParameter.getCustomParam("collaboration_flag");
        // 要求的校准会状态
        List<String> requireCalibrateStatus = Collections.singletonList(CalibrateSessionStatusEnum.GOING.getCode());
        // Only a session in GOING status passes; the service answers with error keys such as
        // "sessionEmptyError" or "organizerError", which showCalibrateErrorMsg maps to messages.
        return calibrationApplicationService.validateCalibrateCondition(activityId, sessionId, collaborationFlag, requireCalibrateStatus);
    }

    /**
     * 显示校准校验的错误信息
     *
     * @param errorMsg   校验错误标识
     * @param opName     操作名称
     * @param formPlugin 表单插件
     */
    public void showCalibrateErrorMsg(List<String> errorMsg, String opName, AbstractFormPlugin formPlugin) {
        // An empty list means every condition held, so no notification is shown.
        if (errorMsg.isEmpty()) {
            return;
        }
        // 数据已不存在时，提示刷新页面
        if (errorMsg.contains("sessionEmptyError") || errorMsg.contains("activityEmptyError")) {
            // At most one notification is shown even when several keys are present; the else-if
            // order sets priority: missing data first, then organizer, then activity status, then
            // session status. Keys not listed here show nothing.
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationFormService_3",
                "tdc-oatr-business"));
        } else if (errorMsg.contains("organizerError")) {
            // opName fills the {0} placeholder, so the same text serves any operation name passed
            // in.
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("只有活动管理员及校准会组织者可操作{0}。", "OnlineCalibrationFormService_0",
                "tdc-oatr-business", opName));
        } else if (errorMsg.contains("activityStatusError")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能{0}。", "OnlineCalibrationFormService_1",
                "tdc-oatr-business", opName));
        } else if (errorMsg.contains("calibrateStatusError")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("校准会状态必须是“进行中”才能{0}。", "OnlineCalibrationFormService_2",
                "tdc-oatr-business", opName));
        }
    }

    /**
     * 校验校准信息
     *
     * @param tempCalInfoMap 校准信息
     * @param formPlugin     表单参数
     * @return 校验信息
     */
    public Map<String, String> validateCalibratePerson(Map<String, PersonCardInfo> tempCalInfoMap, AbstractFormPlugin formPlugin) {
        // Person checks run first; the flagged people are then removed from the caller's map in
        // place, so the data-rule query below only sees people who are still valid.
        Map<String, String> msgOfPersonMap = validatePerson(tempCalInfoMap, formPlugin);
        // 移除已经有错误信息的人
        tempCalInfoMap.keySet().removeIf(msgOfPersonMap::containsKey);
        // validateDataRule adds to msgOfPersonMap in place; the second removal leaves
        // tempCalInfoMap holding only people who passed both checks, ready for
        // updateCalibrationInfo.
        validateDataRule(tempCalInfoMap, msgOfPersonMap);
        // 移除已经有错误信息的人
        tempCalInfoMap.keySet().removeIf(msgOfPersonMap::containsKey);
        // Keyed by person id string, valued with a localized message; people absent from it are
        // the ones still left in tempCalInfoMap.
        return msgOfPersonMap;
    }

    /**
     * 校验人员
     *
     * @param personCardInfoMap 人员信息集合
     * @param formPlugin        表单参数
     * @return 校验信息
     */
    public Map<String, String> validatePerson(Map<String, PersonCardInfo> personCardInfoMap, AbstractFormPlugin formPlugin) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        // Because every check below uses putIfAbsent, the first failing check decides a person's
        // message, so the order of the checks matters.
        Map<String, String> validatePersonMsgMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(personCardInfoMap)) {
            return validatePersonMsgMap;
        }
        FormShowParameter showParameter = formPlugin.getView().getFormShowParameter();
        Object sessionIdObj = showParameter.getCustomParam("calSessionId");
        Object activityIdObj = showParameter.getCustomParam("activityId");
        // Both parameters are parsed without a null check, so this method requires a form opened
        // with both ids.
        long calSessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        List<Long> personIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        // Map keys must be numeric strings; Long.valueOf throws NumberFormatException for any
        // other key.
        personCardInfoMap.keySet().forEach(k -> personIds.add(Long.valueOf(k)));
        // 查询盘点活动下的盘点对象
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(activityId, personIds);
        if (reviewObjectData != null && reviewObjectData.length > 0) {
            // Indexed by person.id as a string so it can be matched against the map keys; if a
            // person appears twice, the later record wins.
            Map<String, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjectData).collect(Collectors.toMap(data -> data.getString("person.id"), data -> data, (v1, v2) -> v2));
            for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
                String personId = entry.getKey();
                PersonCardInfo personCardInfo = entry.getValue();
                DynamicObject reviewObj = reviewObjectMap.get(personId);
                // A person with no review object in this activity is reported as no longer
                // existing and skips the status check.
                if (reviewObj == null) {
                    validatePersonMsgMap.putIfAbsent(personId, ResManager.loadKDString("{0}盘点对象已不存在，无法继续操作。", "OnlineCalibrationFormService_4",
                        "tdc-oatr-business", personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
                    continue;
                }
                String reviewStatus = reviewObj.getString("reviewstatus");
                // Only STOP_REVIEW status is rejected; any other review status passes. When the
                // query returns nothing, this block adds no messages and the online calibration
                // check below still flags people.
                if (HRStringUtils.equals(ObjectStatusEnum.STOP_REVIEW.getCode(), reviewStatus)) {
                    validatePersonMsgMap.putIfAbsent(personId, ResManager.loadKDString("{0}盘点对象已终止盘点，请刷新页面。", "OnlineCalibrationFormService_5",
                        "tdc-oatr-business", personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
                }
            }
        }

        // 判断在线校准信息是否存在
        QFilter sessionIdFilter = new QFilter("calibratesession.id", "=", calSessionId);
        // Combined with the session filter, this restricts the query to online calibration records
        // of these people within this session.
        QFilter personIdFilter = new QFilter("person.id", "in", personIds);
        DynamicObject[] onlineCalibrateDyns = calibrationApplicationService.queryOnlineCalibrate("id,person.id",
            new QFilter[]{sessionIdFilter, personIdFilter});
        // A person with no online calibration record in this session gets the same "no longer
        // exists" message, unless an earlier check already stored one.
        for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
            String personId = entry.getKey();
            PersonCardInfo personCardInfo = entry.getValue();
            DynamicObject onlineCalibrate = null;
            if (onlineCalibrateDyns != null && onlineCalibrateDyns.length > 0) {
                Map<String, DynamicObject> onlineCalibrateMap = Arrays.stream(onlineCalibrateDyns).collect(Collectors.toMap(data -> data.getString("person.id"), data -> data, (v1, v2) -> v2));
                onlineCalibrate = onlineCalibrateMap.get(personId);
            }
            if (onlineCalibrate == null) {
                validatePersonMsgMap.putIfAbsent(personId, ResManager.loadKDString("{0}盘点对象已不存在，无法继续操作。", "OnlineCalibrationFormService_4",
                    "tdc-oatr-business", personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
            }
        }

        // Length checks apply only to people who carry a calibrate path; the rest skip them.
        for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
            String personId = entry.getKey();
            PersonCardInfo personCardInfo = entry.getValue();
            CalibratePath calibratePath = personCardInfo.getCalibratePath();
            if (calibratePath == null) {
                continue;
            }
            String afterCalibratePath = calibratePath.getAfterCard();
            // For calibrated people the after-card path is turned into position text by the
            // service; uncalibrated people get an empty result, so only their reason length can
            // fail.
            String calibrateResult = personCardInfo.isCalibrated() ? calibrationApplicationService.transCalibratePathToPosition(afterCalibratePath) : "";
            String calibrateReason = personCardInfo.getReason();
            // The result text may be at most 120 characters; for example, a 121-character result
            // adds a message for that person.
            if (calibrateResult != null && calibrateResult.length() > 120) {
                validatePersonMsgMap.putIfAbsent(personId, ResManager.loadKDString("字段“校准结果”输入长度超出限定范围[0,{0}]。",
                    "OnlineCalibrationFormService_6", "tdc-oatr-business", 120,
                    personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
            }
            // The reason may be at most 255 characters. Because of putIfAbsent, a person whose
            // result and reason are both too long keeps only the result message.
            if (calibrateReason != null && calibrateReason.length() > 255) {
                validatePersonMsgMap.putIfAbsent(personId, ResManager.loadKDString("字段“校准原因”输入长度超出限定范围[0,{0}]。",
                    "OnlineCalibrationFormService_7", "tdc-oatr-business", 255,
                    personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
            }
        }
        return validatePersonMsgMap;
    }

    /**
     * 校验数据规则
     *
     * @param tempCalInfoMap 需要校准的人员信息
     * @param msgOfPersonMap 校验信息
     */
    public void validateDataRule(Map<String, PersonCardInfo> tempCalInfoMap, Map<String, String> msgOfPersonMap) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        // Data-rule filter of the current user for the oatr_onlinecalibration entity; the two id
        // strings are passed as they stand.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(),
            "32J2T2KEXE6T", "oatr_onlinecalibration", "4715a0df000000ac");
        List<Long> personIds = Lists.newArrayListWithExpectedSize(tempCalInfoMap.size());
        tempCalInfoMap.keySet().forEach(k -> personIds.add(Long.valueOf(k)));
        // Only people still in tempCalInfoMap are queried, since validateCalibratePerson removed
        // the earlier failures.
        QFilter calibratePersonIdFilter = new QFilter("person.id", "in", personIds);
        // 过滤出可编辑的人员
        DynamicObject[] dataRuleCalibrationInfo = calibrationApplicationService.queryOnlineCalibrate("person.id",
            new QFilter[]{calibratePersonIdFilter, dataRuleFilter});
        String dataRuleMsg = ResManager.loadKDString("你没有“修改”、“在线校准”的数据规则权限，请联系管理员。", "OnlineCalibrationFormService_8",
            "tdc-oatr-business");
        // No permitted rows means every remaining person gets the permission message; put
        // overwrites any earlier entry, but callers remove flagged people beforehand.
        if (dataRuleCalibrationInfo == null || dataRuleCalibrationInfo.length == 0) {
            tempCalInfoMap.forEach((personId, personCardInfo) -> {
                // 没有任何有数据规则权限的校准信息
                msgOfPersonMap.put(personId, dataRuleMsg);
            });
        } else {
            // Otherwise only people missing from the permitted list are flagged; for example, keys
            // 1, 2 and 3 with rows for 1 and 3 flag only person 2.
            List<String> dataRulePersonIds = Arrays.stream(dataRuleCalibrationInfo)
                .map(info -> info.getString("person.id")).collect(Collectors.toList());
            tempCalInfoMap.forEach((personId, personCardInfo) -> {
                if (!dataRulePersonIds.contains(personId)) {
                    msgOfPersonMap.put(personId, dataRuleMsg);
                }
            });
        }
    }

    /**
     * 更新校准信息
     *
     * @param tempCalInfoMap 校准信息
     * @param formPlugin     表单参数
     */
    public void updateCalibrationInfo(Map<String, PersonCardInfo> tempCalInfoMap, AbstractFormPlugin formPlugin) {
        // An empty or null map writes nothing and opens no transaction.
        if (!CollectionUtils.isEmpty(tempCalInfoMap)) {
            // The update and the collaboration record share this transaction scope, so a failure
            // in either step rolls back both.
            TXHandle txhandle = TX.required("OnlineCalibrationFormService.updateCalibrationInfo");
            try {
                String updateResult = this.updateDBOnlineCalibrationInfo(tempCalInfoMap, formPlugin);
                // Collaboration data is recorded only when the update returns a non-empty string;
                // updateDBOnlineCalibrationInfo returns "" when the session id is missing.
                if (HRStringUtils.isNotEmpty(updateResult)) {
                    // 记录协同业务数据
                    this.recordCollaborationBusinessData(formPlugin);
                }
            } catch (Exception exception) {
                LOG.error("OnlineCalibrationFormService updateCalibrationInfo error.", exception);
                // The scope is marked for rollback before a generic localized error is thrown; the
                // original exception is kept only in the log.
                txhandle.markRollback();
                throw new KDBizException(ResManager.loadKDString("保存失败，请稍后再试或联系管理员。",
                    "OnlineCalibrationFormService_12", "tdc-oatr-business"));
            } finally {
                // Closing in finally ends the transaction scope on both success and failure.
                txhandle.close();
            }
        }
    }

    /**
     * 更新在线校准信息
     *
     * @param personCardInfoMap 人员校准信息
     * @param formPlugin        表单参数
     * @return 更新结果
     */
    public String updateDBOnlineCalibrationInfo(Map<String, PersonCardInfo> personCardInfoMap, AbstractFormPlugin formPlugin) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        Object sessionIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("calSessionId");
        // A missing or blank session id returns "", which makes updateCalibrationInfo skip the
        // collaboration record.
        if (sessionIdObj == null || HRStringUtils.isEmpty(sessionIdObj.toString())) {
            return "";
        }
        Long calSessionId = Long.valueOf(sessionIdObj.toString());
        // The caller only checks whether this result is empty.
        return calibrationApplicationService.updateOnlineCalibrateResult(calSessionId, personCardInfoMap);
    }

    /**
     * 保存数据后新增协同完成数据
     *
     * @param formPlugin 表单参数
     */
    public void recordCollaborationBusinessData(AbstractFormPlugin formPlugin) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        Object activityIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("activityId");
        // Without an activity id nothing is recorded, and no error is raised.
        if (activityIdObj == null) {
            return;
        }
        long activityId = Long.parseLong(activityIdObj.toString());
        calibrationApplicationService.recordCollaborationBusinessData(activityId);
    }

    /**
     * 显示校验信息
     *
     * @param msgOfPersonMap 需要展示的校验信息
     * @param formPlugin     表单参数
     */
    public void showValidateResult(Map<String, String> msgOfPersonMap, AbstractFormPlugin formPlugin) {
        String opName = ResManager.loadKDString("保存", "OnlineCalibrationFormService_9",
            "tdc-oatr-business");
        String caption = ResManager.loadKDString("出错提示", "OnlineCalibrationFormService_10", "tdc-oatr-business");
        // The count is the number of rejected people; for example, three map entries give a title
        // saying three people failed to save.
        String title = ResManager.loadKDString("{0}人的校准结果保存失败。", "OnlineCalibrationFormService_11",
            "tdc-oatr-business", msgOfPersonMap.size());

        OperationResult operationResult = new OperationResult();
        // Each message becomes its own FatalError entry; the person id itself is not stored in the
        // entry, only the message text.
        msgOfPersonMap.forEach((personId, msg) -> {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            operateErrorInfo.setMessage(msg);
            operationResult.addErrorInfo(operateErrorInfo);
        });
        // 保存错误信息
        FormShowParameter parameters = new FormShowParameter();
        // Opens the result as a modal dialog over the calling form.
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        IPageCache pageCache = formPlugin.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The serialized result, including complex properties, is put into the calling form's page
        // cache under "operationresult" before the form is shown.
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        parameters.setCaption(caption);
        parameters.setCustomParam("operateName", opName);
        // The raw messages are also passed directly as a list parameter next to the cached result.
        parameters.setCustomParam("errorMsg", Lists.newArrayList(msgOfPersonMap.values()));
        // hasMore is true only when there are more than five messages; for example, six messages
        // set it to true.
        parameters.setCustomParam("hasMore", msgOfPersonMap.size() > 5);
        parameters.setCustomParam("title", title);
        formPlugin.getView().showForm(parameters);
    }

    /**
     * 设置校准界面的盘点活动信息
     *
     * @param formPlugin 表单插件
     */
    public void setReviewActivityInfo(AbstractFormPlugin formPlugin) {
        OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();

        IFormView view = formPlugin.getView();
        Object sessionIdObj = view.getFormShowParameter().getCustomParam("calSessionId");
        Object activityIdObj = view.getFormShowParameter().getCustomParam("activityId");
        // If either id is missing, the labels are left untouched.
        if (activityIdObj == null || sessionIdObj == null) {
            return;
        }
        Long calibrateSessionId = Long.valueOf(sessionIdObj.toString());
        Long activityId = Long.valueOf(activityIdObj.toString());
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calibrateSessionId);
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        // If either record cannot be found, the method returns before any label is written.
        if (HRObjectUtils.isEmpty(calibrateSession) || HRObjectUtils.isEmpty(reviewActivity)) {
            return;
        }
        // The adjust counts come back in a map keyed by session id; only this session's id is
        // asked for.
        Map<Long, Integer> sessionAdjustNumMap = onlineCalibrationQueryService.queryCalibrationSessionAdjustNum(
            Collections.singletonList(calibrateSessionId));
        String sessionName = HRDyObjectPropUtil.getName(calibrateSession);
        String activityName = reviewActivity.getString("name");
        String activityNumber = reviewActivity.getString("number");
        String reviewTypeName = HRDyObjectPropUtil.getName(reviewActivity.getDynamicObject("reviewtype"));
        String activityStatus = reviewActivity.getString("activitystatus");
        // The status label shows the name of the enum matched to the activity's status code.
        ActivityStatusStyleEnum statusEnum = ActivityStatusStyleEnum.getEnumByCode(activityStatus);
        int calibratePersonNum = calibrateSession.getInt("calibratepersonnum");
        Integer adjustNum = sessionAdjustNumMap.get(calibrateSessionId);
        Label sessionNameLbl = (Label) view.getControl("name");
        sessionNameLbl.setText(sessionName);
        Label numberLbl = (Label) view.getControl("number");
        numberLbl.setText(activityNumber);
        Label typeLbl = (Label) view.getControl("type");
        typeLbl.setText(reviewTypeName);
        Label activityLbl = (Label) view.getControl("activity");
        activityLbl.setText(activityName);
        Label statusLbl = (Label) formPlugin.getControl("status");
        statusLbl.setText(statusEnum.getName());
        Label personNumLbl = (Label) formPlugin.getControl("calibratepersonnum");
        personNumLbl.setText(String.valueOf(calibratePersonNum));
        Label adjustNumLbl = (Label) formPlugin.getControl("adjustnum");
        // When the session has no entry in the adjust map, the label shows "0".
        adjustNumLbl.setText(adjustNum != null ? String.valueOf(adjustNum) : "0");
    }


}
