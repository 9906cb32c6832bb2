/*
 * Coordinates review activities and their review objects. On save it creates a group for a new
 * activity, prunes talent-map data that an edit removed, adjusts template and plan reference
 * counts and refreshes the joined-person count. Review objects come from the activity's
 * person-scope filter and organisation entries; an object is joined when it has a review group and
 * not joined otherwise. Edits reconcile these objects, and promotion to joined happens inside
 * transactions. Other methods create employee and superior evaluation records, work out which
 * collaborators may see which objects, and send finished results to remote tdcs and talp services,
 * partly in background batches. Each method builds its own domain services, so the only shared
 * state is the two static fields.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.ext.AdminorgExternalService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewBusinessDataListService;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.collaborator.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.HRCSDataPermissionService;
import kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <h1>评估活动应用服务</h1>
 *
 */
public class ReviewActivityApplicationService {
    /**
     * 日志 {@link kd.bos.logging.Log}
     */
    private static final Log log = LogFactory.getLog(ReviewActivityApplicationService.class);
    /**
     * 评估对象BASE_HELPER
     */
    private static final HRBaseServiceHelper REVIEWOBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 保存评估活动，更新模板和方案的应用次数
     *
     * @param dataEntity    评估活动
     * @param operateOption 操作选项
     */
    public void saveReviewActivity(DynamicObject dataEntity, OperateOption operateOption) {
        ReviewPlanService reviewPlanService = new ReviewPlanService();
        ReviewActivityTemplateService reviewActivityTplService = new ReviewActivityTemplateService();

        // Order matters here. A group is created only for a new activity. refreshDataByTplChange
        // runs only for a stored one and compares its edited talent-map entries with the database
        // copy, so it sees the old entries only while the stored activity has not yet been
        // overwritten.
        initReviewGroup(dataEntity);
        activityUpdate(dataEntity, this::refreshDataByTplChange);

        // 首次跟新所属模板 0 -> 1
        Map<DynamicObject, Integer> activityTplNumOfRef = updateActivityNumOfRef("activitytemplate",
                dataEntity,
                reviewActivityTplService::updateTemplateActivityNumOfRef);
        // The map of +1/-1 deltas applied to template reference counts is serialised to Base64. It
        // is stored on the operation option under the fixed prefix plus the property name, so
        // later stages of the same operation can read which templates were adjusted and by how
        // much.
        operateOption.setVariableValue("update_num_flagactivitytemplate",
                SerializationUtils.serializeToBase64(activityTplNumOfRef));

        // 首次跟新所属方案 0 -> 1
        Map<DynamicObject, Integer> activityPlanNumOfRef = updateActivityNumOfRef("reviewplan",
                dataEntity,
                reviewPlanService::updatePlanActivityNumOfRef);
        // The plan references go through the same path as the templates, under their own option
        // key, so the two sets of deltas never mix.
        operateOption.setVariableValue("update_num_flagreviewplan",
                SerializationUtils.serializeToBase64(activityPlanNumOfRef));

        // The joined-person count is recalculated last, from the objects that already have a
        // group, so a new activity with no joined objects gets zero.
        long activityId = dataEntity.getLong("id");
        updateReviewPersonNumber(activityId);
    }

    /**
     * 更新评估对象映射之前列以口径修改时间为判断条件对象
     *
     * @param dataEntity dataEntity
     */
    public void updateReviewObjMapBeforePos(DynamicObject dataEntity) {
        // Runs only for an activity already stored; a new activity has no joined review objects
        // whose pre-mapping data could need resetting.
        activityUpdate(dataEntity, this::resetReviewObjMapBeforePos);
    }

    /**
     * resetReviewObjMapBeforePos
     *
     * @param activityObj activityObj
     */
    private void resetReviewObjMapBeforePos(DynamicObject activityObj) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        long activityId = activityObj.getLong("id");
        // Only joined review objects of this activity are reset and saved; not-joined rows are
        // left untouched.
        DynamicObject[] joinedReviewObj = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
        List<DynamicObject> joinedReviewObjList = Lists.newArrayList(joinedReviewObj);
        log.info("ReviewActivityApplicationService.resetReviewObjMapBeforePos");
        // The service works on the list in place, and the whole list is then saved regardless of
        // which objects the reset touched.
        reviewObjectService.resetReviewObjMapBeforePos(joinedReviewObjList, activityObj);
        reviewObjectService.save(joinedReviewObjList);
    }

    /**
     * 清理评估对象和校准会话中已从评估活动移除的地图数据
     *
     * @param activityObj activityObj
     */
    private void refreshDataByTplChange(DynamicObject activityObj) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        long activityId = activityObj.getLong("id");
        DynamicObject[] joinedReviewObj = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
        List<DynamicObject> joinedReviewObjList = Lists.newArrayList(joinedReviewObj);
        // The stored copy is read so that its talent-map entries can be compared with the entries
        // on the edited entity, which already holds the new set.
        DynamicObject dbReviewActivity = reviewActivityService.getReviewActivity(activityId);
        // 当前所属地图
        List<Long> curTalentMapEntryId = activityObj.getDynamicObjectCollection("talentmapentry").stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 数据库所属地图
        List<Long> dbTalentMapEntryId = dbReviewActivity.getDynamicObjectCollection("talentmapentry").stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // After removeAll, dbTalentMapEntryId holds only the entries this edit removed. Example:
        // stored [11, 12, 13] and current [12, 14] give [11, 13], while the newly added 14 is
        // ignored. An empty result makes both cleanup calls below do nothing.
        dbTalentMapEntryId.removeAll(curTalentMapEntryId);
        // 根据数据库评估活动所属地图过滤动态表中的数据
        deleteDynamicColumnData(joinedReviewObjList, dbTalentMapEntryId);
        // 更新评估会话，删除评估会话所属地图中没有的地图
        removeCalibrateSessionTalentMap(activityId, dbTalentMapEntryId);
    }

    /**
     * 删除评估对象动态表中与评估活动所属地图mapkey相同的数据
     *
     * @param joinedReviewObjList joinedReviewObjList
     * @param dbTalentMapEntryId  dbTalentMapEntryId
     */
    private void deleteDynamicColumnData(List<DynamicObject> joinedReviewObjList, List<Long> dbTalentMapEntryId) {
        // Nothing was removed from the activity, so no map rows need pruning and no query is made.
        if (CollectionUtils.isEmpty(dbTalentMapEntryId)) {
            return;
        }
        List<Long> ids = joinedReviewObjList.stream().map(joinedReviewObj -> joinedReviewObj.getLong("id")).collect(Collectors.toList());
        // Review objects are reloaded by id with only the map entry fields, so the save below
        // writes the pruned entries; the objects passed in are not modified here.
        QFilter idQFilter = new QFilter("id", "in", ids);
        DynamicObject[] reviewObjects = REVIEWOBJECT_HELPER
                .query("entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_map,entryentity_map.mapkey", new QFilter[]{idQFilter});
        Arrays.stream(reviewObjects).forEach(reviewObject -> {
            // entryentity_map
            DynamicObjectCollection maps = reviewObject.getDynamicObjectCollection("entryentity_map");
            // A map row is removed when its mapkey string equals the decimal form of a removed
            // entry id; mapkey "11" matches removed entry 11, and rows for entries still on the
            // activity stay.
            maps.removeIf((DynamicObject map) -> {
                boolean isContain = false;
                String id = map.getString("mapkey");
                for (Long dbTalentMapEntry : dbTalentMapEntryId) {
                    if (HRStringUtils.equals(id, String.valueOf(dbTalentMapEntry))) {
                        isContain = true;
                        break;
                    }
                }
                return isContain;
            });
            // entryentity_mapbefore
            DynamicObjectCollection beforeMaps = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            // Pre-mapping rows are pruned by the same rule, matching mapbeforekey instead of
            // mapkey.
            beforeMaps.removeIf((DynamicObject beforeMap) -> {
                boolean isContain = false;
                String id = beforeMap.getString("mapbeforekey");
                for (Long dbTalentMapEntry : dbTalentMapEntryId) {
                    if (HRStringUtils.equals(id, String.valueOf(dbTalentMapEntry))) {
                        isContain = true;
                        break;
                    }
                }
                return isContain;
            });
        });
        // Every reloaded object is saved, including those where no row matched.
        REVIEWOBJECT_HELPER.save(reviewObjects);
    }

    /**
     * 更新评估会话，删除评估会话所属地图中没有的地图
     *
     * @param activityId          activityId
     * @param dbTalentMapEntryId dbTalentMapEntryId
     */
    private void removeCalibrateSessionTalentMap(long activityId, List<Long> dbTalentMapEntryId) {
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        // Skipped when no entry was removed. Otherwise the sessions of this activity tied to the
        // removed entries get their talent map cleared rather than deleted, and are saved.
        if (CollectionUtils.isNotEmpty(dbTalentMapEntryId)) {
            DynamicObject[] calibrateSessions = calibrateSessionService.listCalibrateSessionByActivityId(activityId, dbTalentMapEntryId);
            Arrays.stream(calibrateSessions).forEach(obj -> obj.set("talentmap", null));
            calibrateSessionService.save(calibrateSessions);
        }
    }

    /**
     * 重新计算评估活动，并重新构建评估对象
     *
     * @param activityId activityId
     */
    public void refreshReviewObjectByActivityConfig(long activityId) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();

        // Reading the activity and regenerating its objects share one required transaction. Any
        // exception marks it for rollback, is logged and is rethrown, so callers still see the
        // failure and no partial generation remains.
        try (TXHandle txHandle = TX.required("generatorReviewObject")) {
            try {
                DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
                reviewObjectGenerate(reviewActivity);
            } catch (Exception exception) {
                txHandle.markRollback();
                log.error("ReviewActivityApplicationService.refreshReviewObjectByActivityConfig error: ", exception);
                throw exception;
            }
        }
    }

    /**
     * 生成评估对象
     *
     * @param dataEntity 评估活动
     * @param taskId 任务标识
     */
    public void reviewObjectGenerate(DynamicObject dataEntity, String taskId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // The person scope is stored as JSON filter-condition text on the activity; a null QFilter
        // built from it is the marker for no scope configured.
        String filterJson = dataEntity.getString("perscopefilter_tag");
        /*
          把人员组织范围转换为QFilter
         */
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        long activityId = dataEntity.getLong("id");
        // 人员组织范围为空时，删除未加入评估对象并标记已加入评估对象
        if (personScopeQFilter == null) {
            // With no scope, every not-joined object is deleted. Every joined object is flagged as
            // out of scope, because an empty talent-file list matches none of them; joined objects
            // are never deleted here.
            reviewObjectService.deleteNotJoinedObj(activityId);
            DynamicObject[] joinedReviewObjs = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
            joinedReviewObjMarkErrorInfo(activityId, Collections.emptyList(), Arrays.asList(joinedReviewObjs));
            return;
        }
        // An empty org list means no organisation restriction, either because the activity has no
        // org entries or because the root org with sub-orgs was chosen.
        List<Long> adminorgIds = getActivityAdminorgIds(dataEntity);
        DynamicObject[] talentFilesObjs = listActivityTalentFilesByPersonScope(filterJson, adminorgIds, taskId);
        // The scope lookup returns null only when no scope is set, which was handled above; the
        // guard still turns null into an empty id list.
        List<Long> talentFilesIds = Arrays.stream(talentFilesObjs != null ? talentFilesObjs : new DynamicObject[0])
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        log.info("reviewObjectGenerate scopeConfig talentFilesIds: {}, activityId: {}", talentFilesIds, activityId);
        // 没有符合条件的人才档案，删除未加入评估对象并标记已加入评估对象
        if (CollectionUtils.isEmpty(talentFilesIds)) {
            // Same cleanup as the no-scope case, driven here by an empty scope result: not-joined
            // rows are deleted and joined rows get the out-of-scope message.
            reviewObjectService.deleteNotJoinedObj(activityId);
            DynamicObject[] joinedReviewObjs = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
            joinedReviewObjMarkErrorInfo(activityId, talentFilesIds, Arrays.asList(joinedReviewObjs));
            return;
        }
        // 新增生成
        if (!dataEntity.getDataEntityState().getFromDatabase()) {
            List<DynamicObject> reviewObjects = generatorNotJoinedReviewObject(talentFilesObjs, activityId);
            if (CollectionUtils.isNotEmpty(reviewObjects)) {
                Object[] reviewObjectIds = reviewObjects.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Delete reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.save(reviewObjects);
            }
        // 编辑生成
        } else {
            // 查询当前活动所有评估对象，以是否分组为条件区分已加入和未加入
            DynamicObject[] activityCurObjects = reviewObjectService.getReviewObjectByActivityId(activityId);
            // 已加入 未加入
            Map<Boolean, List<DynamicObject>> groupReviewObject = Arrays.stream(activityCurObjects)
                    .collect(Collectors.partitioningBy(obj -> obj.getLong("reviewgroup.id") != 0));
            List<DynamicObject> joinedReviewObjs = groupReviewObject.get(Boolean.TRUE);
            List<DynamicObject> notJoinedReviewObjs = groupReviewObject.get(Boolean.FALSE);
            // 已加入对象打上标识
            joinedReviewObjMarkErrorInfo(activityId, talentFilesIds, joinedReviewObjs);
            // 未加入数据，且不在范围内删除
            unJoinedReviewObjDelete(activityId, talentFilesIds,notJoinedReviewObjs);
            // 在人员组织范围内，且人才档案不在当前活动中的数据新增生成
            generatorNewReviewObjByPersonScope(activityId, talentFilesObjs, activityCurObjects);
        }
    }

    /**
     * 生成评估对象
     *
     * @param dataEntity 评估活动
     */
    public void reviewObjectGenerate(DynamicObject dataEntity) {
        // Overload for callers without a task identifier; it delegates with an empty one.
        reviewObjectGenerate(dataEntity, "");
    }

    /**
     * 在人员组织范围内，且人才档案不在当前活动中的数据新增生成
     *
     * @param activityId         activityId
     * @param talentFilesObjs    talentFilesObjs
     * @param activityCurObjects activityCurObjects
     */
    private void generatorNewReviewObjByPersonScope(long activityId, DynamicObject[] talentFilesObjs, DynamicObject[] activityCurObjects) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        // Collects the talent file ids already held by any object of this activity, joined or not.
        // Example: existing objects for files [1, 2] and scope files [2, 3] leave only file 3 to
        // be generated.
        List<Long> activityCurTalentFileIds = Arrays.stream(activityCurObjects)
                .map(obj -> obj.getLong("talentfile.id")).collect(Collectors.toList());
        DynamicObject[] noGeneratorReviewObjsTalentFile = Arrays.stream(talentFilesObjs)
                .filter(obj -> !activityCurTalentFileIds.contains(obj.getLong("id"))).toArray(DynamicObject[]::new);
        // When every scoped file already has an object, nothing is generated or saved.
        if (ArrayUtils.isNotEmpty(noGeneratorReviewObjsTalentFile)) {
            List<DynamicObject> reviewObjectNew = generatorNotJoinedReviewObject(noGeneratorReviewObjsTalentFile, activityId);
            if (CollectionUtils.isNotEmpty(reviewObjectNew)) {
                Object[] reviewObjectIds = reviewObjectNew.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit New reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.save(reviewObjectNew);
            }
        }
    }

    /**
     * 未加入数据，且不在范围内删除
     *
     * @param activityId                activityId
     * @param talentFilesIds           talentFilesIds
     * @param notJoinedReviewObjs notJoinedReviewObjs
     */
    private void unJoinedReviewObjDelete(long activityId, List<Long> talentFilesIds, List<DynamicObject> notJoinedReviewObjs) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        if (CollectionUtils.isNotEmpty(notJoinedReviewObjs)) {
            // A not-joined object is deleted only when its talent file is no longer in scope.
            // Example: scope [2, 3] with not-joined objects for files [1, 2] deletes only the
            // object for file 1.
            List<DynamicObject> deleteObjs = notJoinedReviewObjs.stream()
                    .filter(obj -> !talentFilesIds.contains(obj.getLong("talentfile.id")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(deleteObjs)) {
                Object[] reviewObjectIds = deleteObjs.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Del reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.delete(deleteObjs);
            }
        }
    }

    /**
     * 已加入对象打上标识
     *
     * @param activityId                activityId
     * @param talentFilesIds           talentFilesIds
     * @param joinedReviewObjs joinedReviewObjs
     */
    public void joinedReviewObjMarkErrorInfo(long activityId, List<Long> talentFilesIds, List<DynamicObject> joinedReviewObjs) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        if (CollectionUtils.isNotEmpty(joinedReviewObjs)) {
            List<DynamicObject> updateErrMsgObjs = Lists.newArrayList();
            joinedReviewObjs.forEach(joinedReviewObj -> {
                DynamicObjectCollection errorMsgEntry = joinedReviewObj.getDynamicObjectCollection("errormsgentry");
                // Each joined object either regains scope and loses its objNotPersonScope rows, or
                // is out of scope and gains one such row. An empty talentFilesIds therefore flags
                // every joined object.
                if (talentFilesIds.contains(joinedReviewObj.getLong("talentfile.id"))) {
                    // removeIf reports whether anything was removed, so only objects whose error
                    // rows actually changed are queued for saving.
                    boolean anyToRemove = errorMsgEntry.removeIf(errorMsg -> HRStringUtils
                            .equals("objNotPersonScope", errorMsg.getString("errormsgtype")));
                    if (anyToRemove) {
                        updateErrMsgObjs.add(joinedReviewObj);
                    }
                } else {
                    boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(
                            errorMsg -> HRStringUtils.equals("objNotPersonScope", errorMsg.getString("errormsgtype")));
                    // The type check keeps the message unique, so repeated regenerations never add
                    // a second out-of-scope row to the same object.
                    if (!hasErrorInfo) {
                        DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                        msgEntry.set("errormsgtype", "objNotPersonScope");
                        // The message text is resolved through ResManager from the given resource
                        // key and module, with the literal as the fallback text.
                        msgEntry.set("errormsgcontent", ResManager.loadKDString("不再符合盘点人员适用范围", "ReviewActivityApplicationService_0", "tdc-oatr-business"));
                        errorMsgEntry.add(msgEntry);
                        updateErrMsgObjs.add(joinedReviewObj);
                    }
                }
            });
            // 更新
            if (CollectionUtils.isNotEmpty(updateErrMsgObjs)) {
                Object[] reviewObjectIds = updateErrMsgObjs.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Delete reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.save(updateErrMsgObjs);
            }
        }
    }

    /**
     * 初始化评估小组
     *
     * @param dataEntity dataEntity
     */
    public void initReviewGroup(DynamicObject dataEntity) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();

        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        // A group is created only for an activity not yet loaded from the database. Its primary
        // key must already be set, because that key is what initOneGroup receives.
        if (!dataEntityState.getFromDatabase()) {

            reviewGroupService.initOneGroup(dataEntity.getPkValue());
        }

    }

    /**
     * 新增时执行初始化方法，模板或内容变更时执行更新方法
     *
     * @param activity  评估活动dataEntity
     * @param reviewTool reviewTool
     * @param initMethod initMethod
     * @param updateMethod updateMethod
     */
    public void activityTemplateChangeRun(DynamicObject activity, DynamicObject reviewTool,
                                          BiConsumer<DynamicObject, DynamicObject> initMethod, BiConsumer<DynamicObject, DynamicObject> updateMethod) {
        DataEntityState dataEntityState = activity.getDataEntityState();
        boolean fromDatabase = dataEntityState.getFromDatabase();
        // A new activity always runs the init callback. A stored one runs the update callback only
        // when its template id or content change time is among the business-changed properties.
        if (!fromDatabase) {
            initMethod.accept(activity, reviewTool);

        } else {
            Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
            boolean activityTemplateChangeFlag = false;
            // The loop only sets a flag, so the update callback runs at most once however many
            // matching properties changed.
            for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                String name = bizChangedProperty.getName();
                if ("activitytemplate_id".equals(name)
                        || "contentchangetime".equals(name)) {
                    activityTemplateChangeFlag = true;
                }
            }

            if (activityTemplateChangeFlag) {
                updateMethod.accept(activity, reviewTool);
            }
        }

    }

    /**
     * 更新时触发方法
     *
     * @param activity   评估活动dataEntity
     * @param updateMethod updateMethod
     */
    public void activityUpdate(DynamicObject activity, Consumer<DynamicObject> updateMethod) {
        DataEntityState dataEntityState = activity.getDataEntityState();
        boolean fromDatabase = dataEntityState.getFromDatabase();
        // New activities are skipped entirely, and the callback receives this same entity, not a
        // reloaded copy.
        if (fromDatabase) {
            updateMethod.accept(activity);
        }
    }

    /**
     * 生成UpdateNum标识
     *
     * @param changePropKey 更改字段
     * @param dataEntity    保存页面dataEntity
     * @param updateNumMethod updateNumMethod
     * @return 更新次数标志
     */
    private Map<DynamicObject, Integer> updateActivityNumOfRef(String changePropKey, DynamicObject dataEntity, Consumer<Map<DynamicObject, Integer>> updateNumMethod) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        // Keys are the referenced template or plan objects; values are deltas, +1 for the object
        // now referenced and -1 for the one it replaced.
        Map<DynamicObject, Integer> updateActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        // For a new activity only the current reference is counted, so the map holds at most one
        // +1 entry and is empty when nothing is referenced.
        if (!fromDatabase) {
            DynamicObject pageActivityTemplate = dataEntity.getDynamicObject(changePropKey);
            if (pageActivityTemplate != null) {
                updateActivityNumOfRef.put(pageActivityTemplate, 1);
            }
        } else {
            Object pkValue = dataEntity.getPkValue();
            Iterable<IDataEntityProperty> bizChangedProperties = dataEntity.getDataEntityState().getBizChangedProperties();
            for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                String name = bizChangedProperty.getName();
                // A change is detected by the foreign-key property name, for example
                // activitytemplate_id for changePropKey activitytemplate. Switching from template
                // A to template B yields {A: -1, B: +1}, and clearing the reference yields {A:
                // -1}.
                if ((changePropKey + "_id").equals(name)) {
                    // The stored activity supplies the old reference, since the entity being saved
                    // already holds the new one.
                    DynamicObject reviewActivity = reviewActivityService.getReviewActivity(pkValue);
                    DynamicObject dbActivityTemplate = reviewActivity.getDynamicObject(changePropKey);
                    if (dbActivityTemplate != null) {
                        updateActivityNumOfRef.put(dbActivityTemplate, -1);
                    }
                    DynamicObject pageActivityTemplate = dataEntity.getDynamicObject(changePropKey);
                    if (pageActivityTemplate != null) {
                        updateActivityNumOfRef.put(pageActivityTemplate, 1);
                    }
                }
            }
        }
        // The callback is always invoked, with an empty map when nothing relevant changed, and the
        // same map is returned for the caller to serialise.
        updateNumMethod.accept(updateActivityNumOfRef);
        return updateActivityNumOfRef;
    }

    /**
     * 获取人员适用范围Qfilter对象
     *
     * @param filterJson 人员组织范围Json
     * @return {@link QFilter}
     */
    public QFilter getPersonScopeQFilter(String filterJson) {
        // Parses the JSON and builds the filter on every call; a null result is what several
        // callers treat as no scope configured.
        return getPersonScopeFilterBuilder(filterJson).getQFilter();
    }

    /**
     * 人员组织范围查询人才档案
     *
     * @param filterJson 人员组织范围Json
     * @param orgIds orgIds
     * @return DynamicObject[]
     */
    public DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds) {
        return listActivityTalentFilesByPersonScope(filterJson, orgIds, "");
    }

    /**
     * 人员组织范围查询人才档案
     *
     * @param filterJson 人员组织范围Json
     * @param orgIds orgIds
     * @param taskId 任务标识
     * @return DynamicObject[]
     */
    private DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds, String taskId) {
        // A null return, not an empty array, signals that no scope is configured, and callers tell
        // the two cases apart.
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        if (personScopeQFilter == null) {
            return null;
        }
        // Both the combined filter and the list of separate filters built from the same JSON are
        // handed to the person lookup along with the task identifier.
        List<QFilter> personScopeQFilters = getPersonScopeQFilters(filterJson);
        ReviewPersonScopeConfigApplicationService serviceReviewPerson = new ReviewPersonScopeConfigApplicationService();
        DynamicObject[] reviewPersons = serviceReviewPerson.getReviewPersons(personScopeQFilters, personScopeQFilter, taskId);
        // Empty org ids mean no restriction, so all scoped persons are returned. Otherwise a
        // person is kept only if the id of their affiliated admin org is listed; orgIds [10, 11]
        // keeps affiliations 10 and 11 and drops 12.
        if (HRCollUtil.isEmpty(orgIds)) {
            return reviewPersons;
        }
        return Arrays.stream(reviewPersons)
                .filter(reviewPerson -> orgIds.contains(reviewPerson.getLong("affiliateadminorg.id")))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 根据人才档案生成未加入盘点评估对象
     *
     * @param talentFiles talentFiles
     * @param activityId  activityId
     * @return List<DynamicObject>
     */
    public List<DynamicObject> generatorNotJoinedReviewObject(DynamicObject[] talentFiles, Long activityId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        PersonAboutQueryService personAboutQueryService = new PersonAboutQueryService();
        // Superiors and user links are looked up once, in batch, for all persons rather than once
        // per talent file.
        List<Long> personIds = Arrays.stream(talentFiles).map(obj -> obj.getLong("person.id")).collect(Collectors.toList());
        log.info("generatorNotJoinedReviewObject_personIds: {}", personIds);
        Map<Long, List<Map<String, Object>>> directSuperiorOfPerson = personAboutQueryService.getDirectSuperior(personIds);
        Map<Long, Long> userPersonMap = personAboutQueryService.getUserPersonMap(personIds);
        // One empty object and one pre-generated id per talent file. The loop pairs
        // talentFiles[i], emptyReviewObjects[i] and reviewObjIds[i] by index, so all three must
        // keep the same order and length.
        List<DynamicObject> emptyReviewObjects = reviewObjectService.generatorEmptyObjs(talentFiles.length);
        // Ids are generated up front so the objects carry their final ids before saving, which
        // lets callers log them.
        long[] reviewObjIds = ORM.create().genLongIds("oatr_reviewobject", emptyReviewObjects.size());

        int i = 0;
        for (DynamicObject emptyReviewObject : emptyReviewObjects) {
            DynamicObject talentFile = talentFiles[i];
            emptyReviewObject.set("id", reviewObjIds[i]);
            // Both status fields start as not joined, and the group stays unset, which is what
            // classes the object as not joined in reviewObjectGenerate.
            emptyReviewObject.set("status", ObjectStatusEnum.UN_IN.getCode());
            emptyReviewObject.set("enable", "1");
            emptyReviewObject.set("name", talentFile.getString("name"));
            emptyReviewObject.set("number", talentFile.getString("number"));
            emptyReviewObject.set("talentfile", talentFile.getLong("id"));
            emptyReviewObject.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
            emptyReviewObject.set("reviewactivity", activityId);
            long personId = talentFile.getLong("person.id");
            emptyReviewObject.set("person", personId);
            // A person with no mapped user gets a null user, since Map.get returns null for a
            // missing key.
            emptyReviewObject.set("user", userPersonMap.get(personId));
            emptyReviewObject.set("personboid", personId);
            List<Map<String, Object>> directSuperior = directSuperiorOfPerson.get(personId);
            // Without a direct superior the supereval rows are left as generated, and only a log
            // line is written.
            if (!CollectionUtils.isEmpty(directSuperior)) {
                setSuperiorEvaluators(emptyReviewObject, directSuperior);
            } else {
                log.info("personId: {}, person directSuperior is null.", personId);
            }
            // Position and organisation fields are copied as-is from the talent file, with
            // apositiontype stored as pospattern.
            emptyReviewObject.set("pospattern", talentFile.get("apositiontype"));
            emptyReviewObject.set("company", talentFile.get("company"));
            emptyReviewObject.set("adminorg", talentFile.get("adminorg"));
            emptyReviewObject.set("position", talentFile.get("position"));
            emptyReviewObject.set("stdposition", talentFile.get("stdposition"));
            emptyReviewObject.set("job", talentFile.get("job"));
            i++;
        }
        return emptyReviewObjects;
    }

    /**
     * 设置直接上级评估人
     *
     * @param emptyReviewObject emptyReviewObject
     * @param directSuperior    directSuperior
     */
    private static void setSuperiorEvaluators(DynamicObject emptyReviewObject, List<Map<String, Object>> directSuperior) {
        // Each superior map must hold its id under person.id as a Long, because the cast fails for
        // any other type.
        List<Long> superiorIds = directSuperior.stream().map(obj -> (Long) obj.get("person.id")).collect(Collectors.toList());
        DynamicObjectCollection superiorCol = emptyReviewObject.getDynamicObjectCollection("supereval");
        // Existing superior rows are cleared first, so the collection ends up holding exactly the
        // superiors passed in.
        superiorCol.clear();
        DynamicObjectType dynamicObjectType = superiorCol.getDynamicObjectType();
        for (Long superiorId : superiorIds) {
            // Null or zero ids are skipped, so a superior list of [7, 0, null] yields a single row
            // for 7.
            if (superiorId == null || superiorId == 0L) {
                continue;
            }
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set("fbasedataid_id", superiorId);
            superiorCol.add(dynamicObject);
        }
    }


    /**
     * 获取人员适用范围FilterBuilder
     *
     * @param filterJson 人员组织范围Json
     * @return FilterBuilder
     */
    private FilterBuilder getPersonScopeFilterBuilder(String filterJson) {
        // The JSON is deserialised into a FilterCondition and interpreted against the
        // oatr_reviewpersonfilter entity metadata. buildFilter must run before getQFilter or
        // getQFilters is read.
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("oatr_reviewpersonfilter");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter();
        return filterBuilder;
    }

    /**
     * 获取人员适用范围QFilter列表
     *
     * @param filterJson 人员组织范围Json
     * @return List<QFilter>
     */
    private List<QFilter> getPersonScopeQFilters(String filterJson) {
        return getPersonScopeFilterBuilder(filterJson).getQFilters();
    }

    /**
     * 以当前人员组织范围查询人才档案
     *
     * @param activityId 评估活动ID
     * @return 是否配置人员组织范围及人才档案
     */
    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        TalentFileQueryService talentFileQueryService = new TalentFileQueryService();
        /*
          获取评估活动的人员组织范围过滤条件，判空
         */
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String filterJson = reviewActivity.getString("perscopefilter_tag");
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        /*
          如果人员组织范围为空，返回Pair<false, null>
         */
        if (personScopeQFilter == null) {
            return Pair.of(false, null);
        }
        /*
          Pair<true, 人才档案>
         */
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(activityId);
        List<Long> talentFileIds = Arrays.stream(reviewObjectData).map(reviewObj -> reviewObj.getLong("talentfile.id")).collect(Collectors.toList());
        DynamicObject[] talentFileObjs = talentFileQueryService.listTalentFile(talentFileIds);
        return Pair.of(true, talentFileObjs);
    }

    /**
     * listTalentFilesIds
     *
     * @param filterJson filterJson
     * @param orgIds orgIds
     * @return List<Long>
     */
    public List<Long> listTalentFilesIds(String filterJson, List<Long> orgIds) {
        // Expects a configured scope, since the lookup returns null without one and Arrays.stream
        // needs an array.
        return Arrays.stream(listActivityTalentFilesByPersonScope(filterJson, orgIds))
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取评估活动的适用组织Id
     *
     * @param reviewActivity reviewActivity
     * @return List<Long>
     */
    public List<Long> getActivityAdminorgIds(DynamicObject reviewActivity) {
        AdminorgExternalService adminorgExternalService = new AdminorgExternalService();
        // The root org id is fetched once and compared with each entry to detect the whole-group
        // case.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        List<Long> orgIds = new ArrayList<>(10);
        // A null activity yields an empty list, which the talent-file lookup treats as no
        // restriction.
        if (reviewActivity == null) {
            return orgIds;
        }
        DynamicObjectCollection adminorgEntry = reviewActivity.getDynamicObjectCollection("adminorgentry");
        List<Long> includeSubOrgIds = new ArrayList<>(10);
        for (DynamicObject orgEntry : adminorgEntry) {
            long adminorgId = orgEntry.getLong("adminorgvid.id");
            boolean includeSub = orgEntry.getBoolean("includesub");
            // 包含集团所有数据
            if (adminorgId != 0 && adminorgId == rootOrgId && includeSub) {
                return new ArrayList<>(0);
            }
            // Every entry id is kept whether or not includesub is set; only entries with
            // includesub are expanded to their sub-orgs.
            orgIds.add(adminorgId);
            if (includeSub) {
                includeSubOrgIds.add(adminorgId);
            }
        }

        // 获取所有适用组织的下级组织
        List<Map<String, Object>> allSubOrg = adminorgExternalService.batchGetAllSubOrg(includeSubOrgIds, new Date());
        List<Long> subOrgIds = allSubOrg.stream().map(orgInfoMap -> Long.valueOf(orgInfoMap.get("orgId").toString()))
                .collect(Collectors.toList());
        orgIds.addAll(subOrgIds);
        return orgIds;
    }

    /**
     * activityConfigPersonScope
     *
     * @param filterJson filterJson
     * @return true/false
     */
    public boolean activityConfigPersonScope(String filterJson) {
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        // True exactly when the stored JSON builds a non-null filter, using the same test as
        // reviewObjectGenerate.
        return personScopeQFilter != null;
    }

    /**
     * getReviewActivityTemplate
     *
     * @param activityTplId activityTplId
     * @return DynamicObject
     */
    public DynamicObject getReviewActivityTemplate(Object activityTplId){
        ReviewActivityTemplateService reviewActivityTplService = new ReviewActivityTemplateService();
        return reviewActivityTplService.getReviewActivityTemplate(activityTplId);
    }

    /**
     * 校验评估小组是否存在
     *
     * @param pkValue pkValue
     * @return true/false
     */
    public boolean isExistsReviewGroup(Object pkValue){

        ReviewGroupService reviewGroupService = new ReviewGroupService();
        return reviewGroupService.isExists(pkValue);
    }

    /**
     * 生成已经加入的评估对象
     *
     * @param diffAndIntersection       diffAndIntersection
     * @param activityId activityId
     * @param reviewGroupId reviewGroupId
     */
    public void generatorReviewObject(Pair<List<Long>, List<Long>> diffAndIntersection, Long activityId, Long reviewGroupId) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        // Left holds talent file ids that have no review object yet; right holds ids that already
        // have a not-joined object. Both are promoted in one required transaction, so a failure in
        // either step rolls back both, is logged and rethrown.
        try (TXHandle txHandle = TX.required("generatorReviewObject")) {
            try {
                generatorJoinedReviewObjectByNew(diffAndIntersection.getLeft(), activityId, reviewGroupId);
                // The activity is read here for its status, which the not-joined step takes as a
                // parameter; the new-object step reads the status on its own.
                DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
                String activityStatus = reviewActivity.getString("activitystatus");
                generatorJoinedReviewObjectByNotJoined(diffAndIntersection.getRight(), activityId, reviewGroupId, activityStatus);
            } catch (Exception exception) {
                txHandle.markRollback();
                log.error("ReviewActivityApplicationService.generatorReviewObject error: ", exception);
                throw exception;
            }
        }
    }

    /**
     * 原始列表——列表移入自动生成已加入评估对象
     *
     * @param talentListIds talentListIds
     * @param activityId activityId
     * @param groupId groupId
     */
    public void generatorJoinedReviewObjectByNew(List<Long> talentListIds, Long activityId, Long groupId) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        TalentFileQueryService talentFileQueryService = new TalentFileQueryService();
        // Empty input returns before any query is made.
        if (CollectionUtils.isEmpty(talentListIds)) {
            return;
        }
        DynamicObject[] talentFiles = talentFileQueryService.listTalentFile(talentListIds);
        // New objects are built as not joined and then promoted in memory, so each is saved once,
        // already joined.
        List<DynamicObject> notJoinedReviewObjects = generatorNotJoinedReviewObject(talentFiles, activityId);
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String activityStatus = reviewActivity.getString("activitystatus");
        reviewObjectChangeJoined(notJoinedReviewObjects, groupId, activityStatus, activityId);
    }

    /**
     * 未加入列表——列表移入自动生成已加入评估对象
     *
     * @param notJoinedTalentFileIds notJoinedTalentFileIds
     * @param activityId activityId
     * @param groupId   groupId
     * @param activityStatus activityStatus
     */
    public void generatorJoinedReviewObjectByNotJoined(List<Long> notJoinedTalentFileIds, Long activityId, Long groupId, String activityStatus) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        if (CollectionUtils.isEmpty(notJoinedTalentFileIds)) {
            return;
        }
        // 根据人才档案查询未加入评估对象
        DynamicObject[] notJoinedReviewObjects = reviewObjectService.listReviewObjectsByTalentFileIds(notJoinedTalentFileIds, activityId);
        List<DynamicObject> notJoinedReviewObjectList = Arrays.stream(notJoinedReviewObjects).collect(Collectors.toList());
        // 转换为已加入
        reviewObjectChangeJoined(notJoinedReviewObjectList, groupId, activityStatus, activityId);
    }

    /**
     * 转换为已加入
     *
     * @param notJoinedReviewObjects notJoinedReviewObjects
     * @param groupId groupId
     * @param activityStatus activityStatus
     * @param activityId activityId
     */
    public void reviewObjectChangeJoined(List<DynamicObject> notJoinedReviewObjects, Long groupId, String activityStatus, Long activityId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        // Every object gets the target group. Its status becomes WAIT_START while the activity is
        // waiting to start, and GOING_UNCHECK for any other activity status, including null.
        for (DynamicObject notJoinedReviewObject : notJoinedReviewObjects) {
            notJoinedReviewObject.set("reviewgroup", groupId);
            if (ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)){
                notJoinedReviewObject.set("reviewstatus", ObjectStatusEnum.WAIT_START.getCode());
            }
            else{
                notJoinedReviewObject.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
            }
        }
        // The save comes before the recount so the recount sees these objects.
        reviewObjectService.save(notJoinedReviewObjects);
        // The recount is skipped for an empty list or a null first element.
        if (HRCollUtil.isNotEmpty(notJoinedReviewObjects)) {
            DynamicObject reviewObject = notJoinedReviewObjects.get(0);
            if (reviewObject != null) {
                updateReviewPersonNumber(activityId);
            }
        }
    }

    /**
     * 员工待办-邀请员工填写问卷
     *
     * @param dataEntities       dataEntities
     * @param activityId activityId
     * @param option         option
     */
    public void inviteEmpFillQuestion(DynamicObject[] dataEntities, long activityId, OperateOption option) {
        ReviewEmpEvalQueryService evalQueryService = new ReviewEmpEvalQueryService();

        // One evaluation record is created per review object and paired with dataEntities by
        // index; ids are generated for oatr_employeeeval in the same count.
        DynamicObject[] evalObjs = evalQueryService.generatorEvalObjs(dataEntities.length);
        long[] ids = ORM.create().genLongIds("oatr_employeeeval", evalObjs.length);
        int i = 0;
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("id", ids[i]);
            evalObj.set("billstatus", "A");
            evalObj.set("evalstatus", "A");
            evalObj.set("reviewactivity", activityId);
            evalObj.set("reviewobject", dataEntities[i].get("id"));
            // The evaluator is the review object's own user, so the person under review fills in
            // the questionnaire.
            evalObj.set("evaluator", dataEntities[i].get("user"));
            evalObj.set("creator", RequestContext.get().getCurrUserId());
            // The same fixed question id is set on every record.
            evalObj.set("question", 1010L);
            i++;
        }
        SaveServiceHelper.saveOperate("oatr_employeeeval", evalObjs, OperateOption.create());
        // The generated ids are serialised to JSON on the operation option under evalObjIds, so
        // later stages can find the new records.
        option.setVariableValue("evalObjIds", JsonUtils.toString(ids));
    }

    /**
     * 直接上级待办-邀请上级填写问卷
     *
     * @param dataEntities  dataEntities
     * @param selectSuperiorMap 评估对象id与所选上级id
     * @param activityId activityId
     * @param option    option
     */
    public void inviteSuperiorFillQuestion(DynamicObject[] dataEntities,
                                           Map<Long, Set<Long>> selectSuperiorMap, long activityId, OperateOption option) {

        // toMap throws IllegalStateException if dataEntities holds the same review object id
        // twice.
        Map<Long, DynamicObject> reviewObjMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        // Records are pre-built for every superior of a selected review object only, as the loop
        // below fills them.
        long count = selectSuperiorMap.entrySet().stream().filter(entry -> reviewObjMap.containsKey(entry.getKey()))
                .mapToLong(entry -> entry.getValue().size()).sum();
        ReviewSuperiorEvalQueryService superiorService = new ReviewSuperiorEvalQueryService();
        DynamicObject[] evalObjs = superiorService.generatorEvalObjs((int) count);
        long[] ids = ORM.create().genLongIds("oatr_employeeeval", evalObjs.length);
        int j = 0;
        for (Map.Entry<Long, Set<Long>> superiorMap : selectSuperiorMap.entrySet()) {
            Long reviewObjId = superiorMap.getKey();
            // Map entries whose review object is not among dataEntities are skipped and use no
            // record; j advances only when a record is filled.
            if (!reviewObjMap.containsKey(reviewObjId)) {
                continue;
            }
            for (Long superiorId : superiorMap.getValue()) {
                DynamicObject evalObj = evalObjs[j];
                evalObj.set("id", ids[j]);
                evalObj.set("billstatus", "A");
                evalObj.set("evalstatus", "A");
                evalObj.set("reviewactivity", activityId);
                evalObj.set("reviewobject", reviewObjId);
                // Here the evaluator is the selected superior id itself, not the review object's
                // user.
                evalObj.set("evaluator", superiorId);
                evalObj.set("creator", RequestContext.get().getCurrUserId());
                evalObj.set("question", 1020L);
                j++;
            }
        }

        // The records are saved through the oatr_superioreval operation, and their ids are
        // published under evalObjIds as in the employee variant.
        SaveServiceHelper.saveOperate("oatr_superioreval", evalObjs, OperateOption.create());
        option.setVariableValue("evalObjIds", JsonUtils.toString(ids));
    }

    /**
     * 生成业务数据
     *
     * @param userId userId
     * @param activityId activityId
     */
    public void generateBusinessData(long userId, long activityId) {
        new ReviewBusinessDataListService().generateData(userId, activityId);
    }

    /**
     * 记录当前用户协作业务数据
     *
     * @param activityId 活动id
     */
    public void recordCollaborationBusinessData(long activityId) {
        // Business data is generated only when the current user is a collaborator in any review
        // group of the activity. Each group row is read as one collaborator entry.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] collaborations = new ReviewGroupService().getReviewGroupByActivityId(activityId);
        boolean isCollaborationCurUser = Arrays.stream(collaborations)
                .anyMatch(obj -> obj.getLong("entryentity.collaborator") == currUserId);
        if (isCollaborationCurUser) {
            generateBusinessData(currUserId, activityId);
        }
    }

    /**
     * 获取协作人对应的评估对象
     *
     * @param reviewObjs reviewObjs
     * @param reviewGroups reviewGroups
     * @param groupReviewObjMap groupReviewObjMap
     * @return 评估小组id -> 协作人id -> 评估对象id列表
     */
    public Map<Long, Map<Long, List<Long>>> getColReviewObjectList(DynamicObject[] reviewObjs,
                                                                   DynamicObject[] reviewGroups, Map<Long, List<Long>> groupReviewObjMap) {
        HRCSDataPermissionService permissionService = new HRCSDataPermissionService();
        // 获取评估小组所有协作人
        Set<Long> collaboratorIds = Arrays.stream(reviewGroups)
                .map(obj -> obj.getLong("entryentity.collaborator"))
                .filter(id -> id != 0L).collect(Collectors.toSet());
        // 协作人分配分组 map
        Map<Long, List<Long>> groupCollaboratorMap = Arrays.stream(reviewGroups)
                .collect(Collectors.groupingBy(obj -> obj.getLong("id"),
                        Collectors.mapping(obj -> obj.getLong("entryentity.collaborator"),
                                Collectors.toList())));
        List<Long> reviewObjIds = Arrays.stream(reviewObjs).map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // 获取协作人是否有评估对象权限
        Map<Long, Map<Long, Boolean>> collaboratorPermissionDataMap =
                permissionService.listUserPermissionData(collaboratorIds, reviewObjIds);
        // 获取协作人分配的评估对象
        Map<Long, Map<Long, List<Long>>> colReviewObjectList = Maps.newHashMap();
        // An object is assigned to a collaborator only when it belongs to that collaborator's
        // group and its permission flag is true; a missing or false flag skips it. Example: group
        // 1 with objects [501, 502] and collaborator 9 allowed only on 502 gives {1: {9: [502]}}.
        groupCollaboratorMap.forEach((groupId, collaboratorIdList) ->
                collaboratorIdList.forEach(collaboratorId -> {
                    Map<Long, List<Long>> groupCollaborator = colReviewObjectList.get(groupId);
                    // The inner map for a group is created on the first visit, so a group appears
                    // in the result even when none of its collaborators gets an object.
                    if (MapUtils.isEmpty(groupCollaborator)) {
                        groupCollaborator = Maps.newHashMapWithExpectedSize(16);
                        colReviewObjectList.put(groupId, groupCollaborator);
                    }
                    // 根据评估小组Id查询评估对象Ids
                    List<Long> groupReviewObjIds = groupReviewObjMap.get(groupId);
                    // 判断协作人分配的评估对象是否有权限
                    // 协作人全部权限
                    Map<Long, Boolean> collaboratorDataPermission = collaboratorPermissionDataMap.get(collaboratorId);
                    if (CollectionUtils.isNotEmpty(groupReviewObjIds)) {
                        for (Long reviewObjId : groupReviewObjIds) {
                            if (MapUtils.isNotEmpty(collaboratorDataPermission)) {
                                Boolean hasPerm = collaboratorDataPermission.get(reviewObjId);
                                if (hasPerm != null && hasPerm){
                                    List<Long> hasPermCollaboratorIds = groupCollaborator.get(collaboratorId);
                                    if (CollectionUtils.isEmpty(hasPermCollaboratorIds)) {
                                        hasPermCollaboratorIds = Lists.newArrayList();
                                        groupCollaborator.put(collaboratorId, hasPermCollaboratorIds);
                                    }
                                    hasPermCollaboratorIds.add(reviewObjId);
                                }
                            }
                        }
                    }
                }));
        return colReviewObjectList;
    }

    /**
     * 评估活动 评估小组评估对象 map
     *
     * @param activityId activityId
     * @return 评估小组id -> 评估对象id列表
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(long activityId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // Only joined objects are listed, so every key comes from an assigned review group.
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        return Arrays.stream(reviewObjs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("reviewgroup.id"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    /**
     * 评估小组id 评估对象id map
     *
     * @param reviewObjs reviewObjs
     * @return 评估小组id -> 评估对象id列表
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(DynamicObject[] reviewObjs) {
        // Groups whatever objects are passed in, with no joined-only filter.
        return Arrays.stream(reviewObjs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("reviewgroup.id"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    /**
     * 获取协作人对象列表
     *
     * @param reviewObjs reviewObjs
     * @param reviewGroups reviewGroups
     * @return List<CollaboratorObject>
     */
    public List<CollaboratorObject> getCollaboratorObjects(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups) {
        // Turns the group to collaborator to object mapping into one CollaboratorObject per
        // allowed pair, adding object and collaborator numbers.
        Map<Long, List<Long>> groupReviewObjMap = getGroupReviewObjMap(reviewObjs);
        Map<Long, Map<Long, List<Long>>> colReviewObjectListByActivity =
                getColReviewObjectList(reviewObjs, reviewGroups, groupReviewObjMap);
        // When an id repeats, its first number is kept, so repeated rows do not make toMap throw.
        Map<Long, String> objNumberMap = Arrays.stream(reviewObjs)
                .collect(Collectors.toMap(obj -> obj.getLong("id"),
                        obj -> obj.getString("number"), (k1, k2) -> k1));
        // A collaborator's number becomes an empty string when absent, and a collaborator listed
        // in several groups keeps the first number found.
        Map<Long, String> collNumberMap = Arrays.stream(reviewGroups)
                .collect(Collectors.toMap(obj -> obj.getLong("entryentity.collaborator"),
                        obj -> Optional.ofNullable(obj.getString("entryentity.collaborator.number")).orElse(""),
                        (k1, k2) -> k1));
        List<CollaboratorObject> collaboratorObjects = Lists.newArrayList();
        for (Map<Long, List<Long>> colObjMap : colReviewObjectListByActivity.values()) {
            colObjMap.forEach((colId, objIds) -> {
                for (Long objId : objIds) {
                    collaboratorObjects.add(new CollaboratorObject(colId, collNumberMap.get(colId), objId, objNumberMap.get(objId)));
                }
            });
        }
        return collaboratorObjects;
    }

    /**
     * 更新评估对象评估结果
     *
     * @param reviewObjIds reviewObjIds
     * @param calibrateResultData calibrateResultData
     * @param mapIdKey mapIdKey
     * @param sessionId sessionId
     */
    public void updateCalibrateResult(List<Long> reviewObjIds, Map<Long, String> calibrateResultData, String mapIdKey, long sessionId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        reviewObjectService.updateCalibrateResult(reviewObjIds, calibrateResultData, mapIdKey, sessionId);
    }

    /**
     * 删除未加入评估对象
     *
     * @param activityId activityId
     */
    public void deleteNotJoinedObj(long activityId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        reviewObjectService.deleteNotJoinedObj(activityId);
    }

    /**
     * 异步分批同步盘点结果
     *
     * @param activityIds activityIds
     */
    public void syncReviewResult(List<Long> activityIds) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        // Each batch holds up to 20 activities, sized for one round of queries and one remote
        // call.
        int BATCH_MAXIMUM = 20;
        // The work runs once on a background pool and this method returns at once. The caller's
        // list is read from that thread, so it must not change afterwards, and failures do not
        // reach the caller.
        ThreadPools.executeOnce("ReviewActivityApplicationService.syncReviewResult", () -> {
            int size = activityIds.size();
            // Example: 45 ids give 3 batches [0,20), [20,40) and [40,45). 40 ids also give 3
            // batches, the last one empty and skipped by the check below.
            int batchNum = size / BATCH_MAXIMUM + 1;
            for (int i = 0; i < batchNum; i++) {
                int batchSize = Math.min(i * BATCH_MAXIMUM + BATCH_MAXIMUM, size);
                List<Long> subActivityIds = activityIds.subList(i * BATCH_MAXIMUM, batchSize);
                if (HRCollUtil.isNotEmpty(subActivityIds)) {
                    DynamicObjectCollection reviewActivityData = activityQueryService.listReviewActivity(subActivityIds);
                    DynamicObject[] reviewObjectData = reviewObjectQueryService.listReviewObjectData(subActivityIds);
                    // Sessions referenced by any map row of these objects are deduplicated and
                    // loaded in one query.
                    List<Long> sessionIds = Arrays.stream(reviewObjectData)
                            .flatMap(reviewObj -> reviewObj.getDynamicObjectCollection("entryentity_map").stream())
                            .map(entry -> entry.getLong("calibratesession.id"))
                            .distinct().collect(Collectors.toList());
                    DynamicObject[] calibrateSession = calSessionQueryService.listCalibrateSession(sessionIds);
                    List<Map<String, Object>> talentReviewData =
                            buildTalentReviewResultData(reviewActivityData, reviewObjectData, calibrateSession);
                    // Each batch is sent as its own remote call, so earlier batches are already
                    // sent if a later one fails.
                    syncToTDCSReviewResult(talentReviewData);
                }
            }
        });
    }

    /**
     * 调用tdcs服务同步盘点结果
     *
     * @param talentReviewData talentReviewData
     */
    private void syncToTDCSReviewResult(List<Map<String, Object>> talentReviewData) {
        // Calls the remote tdcs service with the built list as its single argument.
        HRMServiceHelper.invokeBizService("tdc", "tdcs",
                "IReviewResultService", "syncReviewResult", new Object[]{talentReviewData});
    }

    /**
     * 根据评估对象构造人才评估结果
     *
     * @param reviewActivityData reviewActivityData
     * @param reviewObjectData reviewObjectData
     * @param calibrateSessionData calibrateSessionData
     * @return 人才评估结果列表
     */
    private List<Map<String, Object>> buildTalentReviewResultData(DynamicObjectCollection reviewActivityData,
            DynamicObject[] reviewObjectData, DynamicObject[] calibrateSessionData) {
        // Maps by id let each review object find its activity and its calibration sessions;
        // duplicate ids keep the first row.
        List<Map<String, Object>> talentReviewData = Lists.newArrayListWithExpectedSize(reviewObjectData.length);
        Map<Long, DynamicObject> reviewActivityDataMap = reviewActivityData.stream()
                .collect(Collectors.toMap(reviewActivity -> reviewActivity.getLong("id"),
                        reviewActivity -> reviewActivity, (v1, v2) -> v1));
        Map<Long, DynamicObject> calibrateSessionDataMap = Arrays.stream(calibrateSessionData)
                .collect(Collectors.toMap(calibrateSession -> calibrateSession.getLong("id"),
                        calibrateSession -> calibrateSession, (v1, v2) -> v1));

        for (DynamicObject reviewObject : reviewObjectData) {
            String reviewStatus = reviewObject.getString("reviewstatus");
            // Only objects whose review status is END produce results.
            if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.END.getCode())) {
                Long activityId = reviewObject.getLong("reviewactivity.id");
                // Each END object's activity must be in the loaded batch, because its talent map
                // entries are read without a null check.
                DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
                DynamicObjectCollection talentMapEntry = reviewActivity.getDynamicObjectCollection("talentmapentry");
                DynamicObjectCollection mapEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_map");
                DynamicObjectCollection mapBeforeEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                // An object with neither calibrated nor pre-mapping rows gives no result.
                if (CollectionUtils.isEmpty(mapEntryEntity) && CollectionUtils.isEmpty(mapBeforeEntryEntity)) {
                    continue;
                }
                // Rows with an empty value are dropped, so they neither produce a result nor block
                // the pre-mapping fallback.
                Map<String, DynamicObject> mapKeyEntryMap = mapEntryEntity.stream()
                        .filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapvalue")))
                        .collect(Collectors.toMap(entry -> entry.getString("mapkey"), entry -> entry, (v1, v2) -> v1));
                Map<String, DynamicObject> mapBeforeKeyEntryMap = mapBeforeEntryEntity.stream()
                        .filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapbeforevalue")))
                        .collect(Collectors.toMap(entry -> entry.getString("mapbeforekey"), entry -> entry, (v1, v2) -> v1));
                // Each talent map entry of the activity yields at most one result, keyed by the
                // entry's primary key as a string: the calibrated row wins, otherwise the
                // pre-mapping row is used. Example: entries 11 and 12, with a calibrated row for
                // 11 and pre-mapping rows for both, give the calibrated result for 11 and the
                // pre-mapping one for 12.
                for (DynamicObject talentEntry : talentMapEntry) {
                    String mapKey = talentEntry.getPkValue().toString();
                    DynamicObject mapEntryData = mapKeyEntryMap.get(mapKey);
                    if (mapEntryData != null) {
                        Map<String, Object> reviewResultMap = buildReviewResultMapByMapEntry(
                                reviewObject, reviewActivityDataMap, calibrateSessionDataMap, mapEntryData, talentEntry);
                        talentReviewData.add(reviewResultMap);
                    } else {
                        DynamicObject mapBeforeEntryData = mapBeforeKeyEntryMap.get(mapKey);
                        if (mapBeforeEntryData != null) {
                            Map<String, Object> reviewResultMap = buildReviewResultByMapBeforeEntry(
                                    reviewObject, reviewActivityDataMap, talentEntry, mapBeforeEntryData);
                            talentReviewData.add(reviewResultMap);
                        }
                    }
                }
            }
        }
        return talentReviewData;
    }

    /**
     * 构造落点的评估结果Map
     *
     * @param reviewObject      reviewObject
     * @param reviewActivityDataMap      reviewActivityDataMap
     * @param calibrateSessionDataMap      calibrateSessionDataMap
     * @param mapEntryData      mapEntryData
     * @param talentEntry       talentEntry
     * @return 评估结果Map
     */
    private Map<String, Object> buildReviewResultMapByMapEntry(DynamicObject reviewObject,
            Map<Long, DynamicObject> reviewActivityDataMap, Map<Long, DynamicObject> calibrateSessionDataMap,
            DynamicObject mapEntryData, DynamicObject talentEntry) {
        // The activity and the referenced calibration session must both have been loaded, because
        // their fields are read without null checks.
        Map<String, Object> reviewResultMap = Maps.newHashMapWithExpectedSize(16);
        Long personId = reviewObject.getLong("person.id");
        Long employeeId = reviewObject.getLong("talentfile.employee.id");
        Long talentFileId = reviewObject.getLong("talentfile.id");
        Long activityId = reviewObject.getLong("reviewactivity.id");
        Long adminOrgId = reviewObject.getLong("adminorg.id");
        DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
        Date actFinishDate = reviewActivity.getDate("finishtime");
        String activityNumber = reviewActivity.getString("number");
        ILocaleString activityName = reviewActivity.getLocaleString("name");
        ILocaleString reviewTypeName = reviewActivity.getLocaleString("reviewtype.name");
        // Axis names and the grid config come from the calibration session that produced this
        // calibrated row.
        long sessionId = mapEntryData.getLong("calibratesession.id");
        DynamicObject calibrateSession = calibrateSessionDataMap.get(sessionId);
        ILocaleString xDimName = calibrateSession.getLocaleString("xaxisdim.name");
        ILocaleString yDimName = calibrateSession.getLocaleString("yaxisdim.name");
        String talentMapConfig = calibrateSession.getString("talentmapconfig_tag");
        String mapKey = mapEntryData.getString("mapkey");
        String mapValue = mapEntryData.getString("mapvalue");
        // Splits at the first hyphen when it is at neither end: "X-Y" gives positionnumber X and
        // reviewposition Y, and "X-Y-Z" gives X and Y-Z. "-Y", "Y-" or a value with no hyphen put
        // the whole value in reviewposition and omit positionnumber.
        if (mapValue.contains("-") && !mapValue.startsWith("-") && !mapValue.endsWith("-")) {
            String positionNumber = mapValue.substring(0, mapValue.indexOf("-"));
            String reviewPosition = mapValue.substring(mapValue.indexOf("-") + 1);
            reviewResultMap.put("positionnumber", positionNumber);
            reviewResultMap.put("reviewposition", reviewPosition);
        } else {
            reviewResultMap.put("reviewposition", mapValue);
        }
        // isdefaultmap comes from the activity's talent map entry, not from the session.
        String isDefaultMap = talentEntry.getString("isdefaultmap");
        reviewResultMap.put("person", personId);
        reviewResultMap.put("employee", employeeId);
        reviewResultMap.put("talentfile", talentFileId);
        reviewResultMap.put("activityid", activityId);
        reviewResultMap.put("sessionid", sessionId);
        reviewResultMap.put("activitynumber", activityNumber);
        reviewResultMap.put("activityname", activityName);
        reviewResultMap.put("reviewtypename", reviewTypeName);
        reviewResultMap.put("actfinishdate", actFinishDate);
        reviewResultMap.put("xdimname", xDimName);
        reviewResultMap.put("ydimname", yDimName);
        reviewResultMap.put("gridmap_tag", talentMapConfig);
        reviewResultMap.put("mapkey", mapKey);
        reviewResultMap.put("isdefaultmap", isDefaultMap);
        reviewResultMap.put("adminorg", adminOrgId);
        return reviewResultMap;
    }

    /**
     * 构造映射前的评估结果Map
     *
     * @param reviewObject      reviewObject
     * @param reviewActivityDataMap      reviewActivityDataMap
     * @param talentEntry       talentEntry
     * @param mapBeforeEntryData       mapBeforeEntryData
     * @return 评估结果Map
     */
    private Map<String, Object> buildReviewResultByMapBeforeEntry(DynamicObject reviewObject,
            Map<Long, DynamicObject> reviewActivityDataMap, DynamicObject talentEntry,
            DynamicObject mapBeforeEntryData) {
        // Differs from the calibrated variant in two ways: axis names and grid config come from
        // the activity's talent map entry, and there is no sessionid key because pre-mapping rows
        // carry no session.
        Map<String, Object> reviewResultMap = Maps.newHashMapWithExpectedSize(16);
        Long personId = reviewObject.getLong("person.id");
        Long employeeId = reviewObject.getLong("talentfile.employee.id");
        Long talentFileId = reviewObject.getLong("talentfile.id");
        Long activityId = reviewObject.getLong("reviewactivity.id");
        Long adminOrgId = reviewObject.getLong("adminorg.id");
        DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
        Date actFinishDate = reviewActivity.getDate("finishtime");
        String activityNumber = reviewActivity.getString("number");
        ILocaleString activityName = reviewActivity.getLocaleString("name");
        ILocaleString reviewTypeName = reviewActivity.getLocaleString("reviewtype.name");
        ILocaleString xDimName = talentEntry.getLocaleString("xaxisdim.name");
        ILocaleString yDimName = talentEntry.getLocaleString("yaxisdim.name");
        String talentMapConfig = talentEntry.getString("talentmapconfig_tag");
        String isDefaultMap = talentEntry.getString("isdefaultmap");
        String mapKey = mapBeforeEntryData.getString("mapbeforekey");
        String mapValue = mapBeforeEntryData.getString("mapbeforevalue");
        // Uses the same first-hyphen split as the calibrated rows, with the same end-hyphen rule.
        if (mapValue.contains("-") && !mapValue.startsWith("-") && !mapValue.endsWith("-")) {
            String positionNumber = mapValue.substring(0, mapValue.indexOf("-"));
            String reviewPosition = mapValue.substring(mapValue.indexOf("-") + 1);
            reviewResultMap.put("positionnumber", positionNumber);
            reviewResultMap.put("reviewposition", reviewPosition);
        } else {
            reviewResultMap.put("reviewposition", mapValue);
        }
        reviewResultMap.put("person", personId);
        reviewResultMap.put("employee", employeeId);
        reviewResultMap.put("talentfile", talentFileId);
        reviewResultMap.put("activityid", activityId);
        reviewResultMap.put("activitynumber", activityNumber);
        reviewResultMap.put("activityname", activityName);
        reviewResultMap.put("reviewtypename", reviewTypeName);
        reviewResultMap.put("actfinishdate", actFinishDate);
        reviewResultMap.put("xdimname", xDimName);
        reviewResultMap.put("ydimname", yDimName);
        reviewResultMap.put("gridmap_tag", talentMapConfig);
        reviewResultMap.put("mapkey", mapKey);
        reviewResultMap.put("isdefaultmap", isDefaultMap);
        reviewResultMap.put("adminorg", adminOrgId);
        return reviewResultMap;
    }

    /**
     * 根据人员更新评估对象预留人才名称
     *
     * @param name name
     * @param personId personId
     */
    public void updateReserveTalentNameByPersonId(String name, Long personId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        reviewObjectService.updateReserveTalentNameByPersonId(name, personId);
    }

    /**
     * 根据人员更新评估对象预留人才编码
     *
     * @param number number
     * @param personId personId
     */
    public void updateReserveTalentNumberByPersonId(String number, Long personId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        reviewObjectService.updateReserveTalentNumberByPersonId(number, personId);
    }

    /**
     * 调用talp服务保存推荐人才信息
     *
     * @param recommendData recommendData
     * @return 服务返回结果
     */
    public Map<String, Object> syncRecommendTalent(Map<String, Object> recommendData) {
        // The request is normalised before the try block, so malformed input reaches the caller as
        // an exception rather than as an empty result.
        Map<String, Object> dataMap = formatDataParams(recommendData);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        // A failing remote call is logged with the request and yields the empty map; the unchecked
        // cast expects the service to return a map.
        try {
            result = (Map<String, Object>) HRMServiceHelper.invokeBizService("tdc", "talp",
                    "ITALPService", "saveTalentRecommend", new Object[]{dataMap});
        } catch (Exception exception) {
            log.error("ReviewActivityApplicationService.syncRecommendTalent: saveTalentRecommend param is {}", dataMap, exception);
        }
        return result;
    }

    /**
     * Copies the recommendation payload into the form the remote service takes, turning ids into
     * Long via toString, so a string "15" or an Integer 15 both become 15L. A missing key throws
     * NullPointerException and a non-numeric value throws NumberFormatException. recommendreason
     * passes through unchanged, and any other keys are dropped.
     */
    private Map<String, Object> formatDataParams(Map<String, Object> recommendData) {
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(recommendData.size());
        dataMap.put("org", Long.valueOf(recommendData.get("org").toString()));
        dataMap.put("recommendsource", Long.valueOf(recommendData.get("recommendsource").toString()));
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) recommendData.get("data");
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(dataList.size());
        for (Map<String, Object> listItem : dataList) {
            Map<String, Object> dataItem = Maps.newHashMapWithExpectedSize(listItem.size());
            dataItem.put("employee", Long.valueOf(listItem.get("employee").toString()));
            dataItem.put("recommendintopool", Long.valueOf(listItem.get("recommendintopool").toString()));
            dataItem.put("recommendemp", Long.valueOf(listItem.get("recommendemp").toString()));
            dataItem.put("recommendreason", listItem.get("recommendreason"));
            data.add(dataItem);
        }
        dataMap.put("data", data);
        return dataMap;
    }

    /**
     * 更新评估活动的参与盘点人数
     * @param activityId 活动id
     */
    public void updateReviewPersonNumber(long activityId) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // The stored count is replaced with the current number of joined objects rather than
        // incremented, so repeated calls give the same value.
        int personNumber = reviewObjectService.countJoinedReviewObjects(activityId);
        reviewActivityService.updateReviewActivityPersonNum(activityId, personNumber);
    }

    /**
     * 同步盘点结果给人员的盘点结果类型
     * @param activityIds 活动id列表
     */
    public void updateReviewObjReviewResult(List<Long> activityIds) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        // Runs synchronously in batches of 1000. Example: 2500 ids give [0,1000), [1000,2000) and
        // [2000,2500). An exact multiple such as 2000 also produces a final empty sublist, which
        // is passed to the queries as an empty list.
        int BATCH_MAXIMUM = 1000;
        int size = activityIds.size();
        int batchNum = size / BATCH_MAXIMUM + 1;
        for (int i = 0; i < batchNum; i++) {
            int toIndex = Math.min(size, i * BATCH_MAXIMUM + BATCH_MAXIMUM);
            List<Long> subActivityIds = activityIds.subList(i * BATCH_MAXIMUM, toIndex);
            DynamicObjectCollection reviewActivityData = activityQueryService.listReviewActivity(subActivityIds);
            DynamicObject[] reviewObjectData = reviewObjectQueryService.listReviewObjectData(subActivityIds);
            Map<Long, DynamicObject> reviewActivityDataMap = reviewActivityData.stream()
                    .collect(Collectors.toMap(reviewActivity -> reviewActivity.getLong("id"),
                            reviewActivity -> reviewActivity, (v1, v2) -> v1));
            List<DynamicObject> updateObjData = new ArrayList<>(reviewObjectData.length);
            for (DynamicObject reviewObject : reviewObjectData) {
                String reviewStatus = reviewObject.getString("reviewstatus");
                // Only END objects are changed, with the same rule as buildTalentReviewResultData:
                // the calibrated value first, the pre-mapping value as fallback.
                if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.END.getCode())) {
                    Long activityId = reviewObject.getLong("reviewactivity.id");
                    DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
                    DynamicObjectCollection talentMapEntry = reviewActivity.getDynamicObjectCollection("talentmapentry");
                    DynamicObjectCollection mapEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_map");
                    DynamicObjectCollection mapBeforeEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                    if (CollectionUtils.isEmpty(mapEntryEntity) && CollectionUtils.isEmpty(mapBeforeEntryEntity)) {
                        continue;
                    }
                    Map<String, DynamicObject> mapKeyEntryMap = mapEntryEntity.stream()
                            .filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapvalue")))
                            .collect(Collectors.toMap(entry -> entry.getString("mapkey"), entry -> entry, (v1, v2) -> v1));
                    Map<String, DynamicObject> mapBeforeKeyEntryMap = mapBeforeEntryEntity.stream()
                            .filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapbeforevalue")))
                            .collect(Collectors.toMap(entry -> entry.getString("mapbeforekey"), entry -> entry, (v1, v2) -> v1));
                    DynamicObjectCollection mapResultEntry = reviewObject.getDynamicObjectCollection("entryentity_mapres");
                    for (DynamicObject talentEntry : talentMapEntry) {
                        // A result row is added for every talent map entry even when neither
                        // source has a value, in which case only mapkeyres is set. The calibration
                        // session is recorded only for calibrated values.
                        DynamicObject resultObj = mapResultEntry.addNew();
                        String mapKey = talentEntry.getPkValue().toString();
                        resultObj.set("mapkeyres", mapKey);
                        DynamicObject mapEntryData = mapKeyEntryMap.get(mapKey);
                        if (mapEntryData != null) {
                            resultObj.set("mapvalueres", mapEntryData.get("mapvalue"));
                            resultObj.set("calibratesessionres", mapEntryData.get("calibratesession"));
                        } else {
                            DynamicObject mapBeforeEntryData = mapBeforeKeyEntryMap.get(mapKey);
                            if (mapBeforeEntryData != null) {
                                resultObj.set("mapvalueres", mapBeforeEntryData.get("mapbeforevalue"));
                            }
                        }
                    }
                    updateObjData.add(reviewObject);
                }
            }
            // Saved once per batch, including when the batch produced no changed objects.
            reviewObjectService.save(updateObjData);
        }
    }

    /**
     * 发送消息通知协作人
     *
     * @param reviewGroupObjs 评估小组
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] reviewGroupObjs) {
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        // Empty input sends nothing and builds no map.
        if (HRArrayUtils.isEmpty(reviewGroupObjs)) {
            return;
        }
        List<Long> reviewGroupIds = Arrays.stream(reviewGroupObjs).
                map(reviewGroupObj -> reviewGroupObj.getLong("id")).collect(Collectors.toList());
        // Builds group id to collaborator id to collaborator status. Duplicate collaborators
        // within a group keep the first status, and a duplicate group keeps its first row.
        Map<Long, Map<Long, String>> collaborateMap = Arrays.stream(reviewGroupObjs).collect(Collectors.toMap(
                reviewGroupObj -> reviewGroupObj.getLong("id"),
                reviewGroupObj -> {
                    return reviewGroupObj.getDynamicObjectCollection("entryentity").stream()
                            .collect(Collectors.toMap(
                                    entry -> entry.getLong("collaborator.id"),
                                    entry -> entry.getString("colstatus"),
                                    (v1, v2) -> v1));
                }, (v1, v2) -> v1));
        reviewCollaboratorService.sendMsgNotifyCollaborator(collaborateMap, reviewGroupIds);
    }

    /**
     * 发送消息通知协作人
     *
     * @param newReviewGroupObjs 新评估小组
     * @param oldReviewGroupObjs 原评估小组
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs, DynamicObject[] oldReviewGroupObjs) {
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        // Both the new and the original group arrays must be non-empty; otherwise nothing is sent.
        if (HRArrayUtils.isEmpty(newReviewGroupObjs) || HRArrayUtils.isEmpty(oldReviewGroupObjs)) {
            return;
        }
        reviewCollaboratorService.sendMsgNotifyCollaborator(newReviewGroupObjs, oldReviewGroupObjs);
    }

    /**
     * 发送消息通知协作人
     *
     * @param groupCollaStatusMap groupCollaStatusMap
     * @param reviewGroupIds reviewGroupIds
     */
    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap, List<Long> reviewGroupIds) {
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        reviewCollaboratorService.sendMsgNotifyCollaborator(groupCollaStatusMap, reviewGroupIds);
    }
}
