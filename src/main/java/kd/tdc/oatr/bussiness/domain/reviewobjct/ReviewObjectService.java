/*
 * Reads and writes the oatr_reviewobject entity for the review activity services. An object is
 * joined when it has a review group and not joined otherwise; objects are loaded whole, with their
 * entries, because callers edit them and save them back.
 */
package kd.tdc.oatr.bussiness.domain.reviewobjct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 评估对象领域服务
 */
public class ReviewObjectService {

    /**
     * Helper over oatr_reviewobject, used by every method in this class.
     */
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * Field list for every load that is edited and saved back. modifytime is read by
     * resetReviewObjMapBeforePos, and the entryentity_map fields are written by
     * updateCalibrateResult.
     */
    private static final String REVIEW_OBJECT_FIELDS = "id,number,name,status,enable,reviewstatus,talentfile,reviewactivity,"
            + "reviewgroup,person,user,personboid,supereval,pospattern,company,adminorg,position,stdposition,job,modifytime,"
            + "errormsgentry.errormsgtype,errormsgentry.errormsgcontent,entryentity_map.mapkey,entryentity_map.mapvalue,"
            + "entryentity_map.calibratesession,entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue";

    /**
     * 统计评估活动已加入的评估对象数
     *
     * @param activityId 评估活动id
     * @return 已加入评估对象数
     */
    public int countJoinedReviewObjects(long activityId) {
        // Counts only objects that have a review group. The filter is the same one
        // listJoinedReviewObjects uses.
        return REVIEW_OBJECT_HELPER.count(REVIEW_OBJECT_HELPER.getEntityName(), joinedFilter(activityId).toArray());
    }

    /**
     * 删除评估对象
     *
     * @param reviewObjects 评估对象
     */
    public void delete(List<DynamicObject> reviewObjects) {
        // A null or empty list returns before any "in" filter is built.
        if (CollectionUtils.isEmpty(reviewObjects)) {
            return;
        }
        // Deletion goes by id alone, so only the ids of the passed objects matter.
        List<Long> ids = reviewObjects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        REVIEW_OBJECT_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 删除评估活动的未加入评估对象
     *
     * @param activityId 评估活动id
     */
    public void deleteNotJoinedObj(long activityId) {
        // Removes every object of the activity whose reviewgroup is 0. Joined objects stay.
        REVIEW_OBJECT_HELPER.deleteByFilter(notJoinedFilter(activityId).toArray());
    }

    /**
     * 生成空评估对象
     *
     * @param size 数量
     * @return 空评估对象
     */
    public List<DynamicObject> generatorEmptyObjs(int size) {
        // The objects exist only in memory until save is called. A size of 0 gives an empty list,
        // and a negative size makes the ArrayList constructor throw IllegalArgumentException.
        List<DynamicObject> emptyObjs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            emptyObjs.add(REVIEW_OBJECT_HELPER.generateEmptyDynamicObject());
        }
        return emptyObjs;
    }

    /**
     * 查询评估活动的全部评估对象
     *
     * @param activityId 评估活动id
     * @return 评估对象
     */
    public DynamicObject[] getReviewObjectByActivityId(long activityId) {
        // Returns joined and not-joined objects alike.
        return REVIEW_OBJECT_HELPER.query(REVIEW_OBJECT_FIELDS,
                new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }

    /**
     * 查询评估活动已加入的评估对象id及评估小组
     *
     * @param activityId 评估活动id
     * @return 评估对象
     */
    public DynamicObject[] listJoinedReviewObjects(long activityId) {
        // Light read of id, number and group id only, not meant for saving back.
        return REVIEW_OBJECT_HELPER.queryOriginalArray("id,number,reviewgroup.id", joinedFilter(activityId).toArray());
    }

    /**
     * 查询评估活动已加入的评估对象
     *
     * @param activityId 评估活动id
     * @return 评估对象
     */
    public DynamicObject[] listJoinedReviewObjectsByActivityId(long activityId) {
        return REVIEW_OBJECT_HELPER.query(REVIEW_OBJECT_FIELDS, joinedFilter(activityId).toArray());
    }

    /**
     * 根据人才档案查询评估活动的未加入评估对象
     *
     * @param talentFileIds 人才档案id
     * @param activityId    评估活动id
     * @return 未加入评估对象
     */
    public DynamicObject[] listReviewObjectsByTalentFileIds(List<Long> talentFileIds, Long activityId) {
        // Returns not-joined objects of the activity whose talent file is in the list. activityId
        // is unboxed for notJoinedFilter, so a null value throws NullPointerException.
        QFilter filter = notJoinedFilter(activityId).and(new QFilter("talentfile", "in", talentFileIds));
        return REVIEW_OBJECT_HELPER.query(REVIEW_OBJECT_FIELDS, filter.toArray());
    }

    /**
     * 口径修改时间之后未修改的评估对象，映射之前列重置为活动每个人才地图一行空值
     *
     * @param reviewObjects 已加入评估对象
     * @param activity      评估活动
     */
    public void resetReviewObjMapBeforePos(List<DynamicObject> reviewObjects, DynamicObject activity) {
        // Only edits the objects in memory, and the caller must save them. Without a content
        // change time, nothing is reset.
        Date contentChangeTime = activity.getDate("contentchangetime");
        if (contentChangeTime == null) {
            return;
        }
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        for (DynamicObject reviewObject : reviewObjects) {
            Date modifyTime = reviewObject.getDate("modifytime");
            // Objects modified at or after the change time keep their entry. With a change at
            // 10:00, an object modified at 09:30 is reset and one modified at 10:00 is kept. A
            // missing modify time also resets.
            if (modifyTime != null && !modifyTime.before(contentChangeTime)) {
                continue;
            }
            DynamicObjectCollection mapBeforeEntry = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            // Clearing first leaves exactly one row per talent map of the activity. Without it,
            // the old rows would stay beside the new ones.
            mapBeforeEntry.clear();
            for (DynamicObject talentMap : talentMapEntry) {
                DynamicObject mapBefore = mapBeforeEntry.addNew();
                // The key is the talent map's primary key as a string, and the value is an empty
                // string.
                mapBefore.set("mapbeforekey", String.valueOf(talentMap.getPkValue()));
                mapBefore.set("mapbeforevalue", "");
            }
        }
    }

    /**
     * 保存评估对象
     *
     * @param reviewObjects 评估对象
     */
    public void save(List<DynamicObject> reviewObjects) {
        // A null or empty list saves nothing.
        if (CollectionUtils.isEmpty(reviewObjects)) {
            return;
        }
        REVIEW_OBJECT_HELPER.save(reviewObjects.toArray(new DynamicObject[0]));
    }

    /**
     * 更新评估对象人才地图的校准结果
     *
     * @param reviewObjIds        评估对象id
     * @param calibrateResultData 评估对象id -> 校准结果
     * @param mapIdKey            人才地图key
     * @param sessionId           校准会话id
     */
    public void updateCalibrateResult(List<Long> reviewObjIds, Map<Long, String> calibrateResultData, String mapIdKey, long sessionId) {
        // Returns before querying when there are no ids. Ids that match no object are skipped
        // without error.
        if (CollectionUtils.isEmpty(reviewObjIds)) {
            return;
        }
        DynamicObject[] reviewObjects = REVIEW_OBJECT_HELPER.query(REVIEW_OBJECT_FIELDS,
                new QFilter[]{new QFilter("id", "in", reviewObjIds)});
        for (DynamicObject reviewObject : reviewObjects) {
            DynamicObjectCollection mapEntry = reviewObject.getDynamicObjectCollection("entryentity_map");
            // Reuses the row whose mapkey equals mapIdKey, or appends a new one, so each object
            // keeps a single row per key.
            DynamicObject mapRow = mapEntry.stream()
                    .filter(row -> HRStringUtils.equals(mapIdKey, row.getString("mapkey")))
                    .findFirst().orElseGet(mapEntry::addNew);
            mapRow.set("mapkey", mapIdKey);
            // When calibrateResultData has no entry for this object id, mapvalue is set to null.
            mapRow.set("mapvalue", calibrateResultData.get(reviewObject.getLong("id")));
            mapRow.set("calibratesession", sessionId);
        }
        // All loaded objects are saved in one batch.
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }

    /**
     * 根据人员更新评估对象名称
     *
     * @param name     名称
     * @param personId 人员id
     */
    public void updateReserveTalentNameByPersonId(String name, Long personId) {
        updateByPersonId("name", name, personId);
    }

    /**
     * 根据人员更新评估对象编码
     *
     * @param number   编码
     * @param personId 人员id
     */
    public void updateReserveTalentNumberByPersonId(String number, Long personId) {
        updateByPersonId("number", number, personId);
    }

    private void updateByPersonId(String field, String value, Long personId) {
        // Matches objects of this person in every activity, and all of them get the same value.
        DynamicObject[] reviewObjects = REVIEW_OBJECT_HELPER.query(REVIEW_OBJECT_FIELDS,
                new QFilter[]{new QFilter("person", "=", personId)});
        for (DynamicObject reviewObject : reviewObjects) {
            reviewObject.set(field, value);
        }
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }

    private static QFilter joinedFilter(long activityId) {
        // Joined means the object has a review group, that is reviewgroup is not 0.
        return new QFilter("reviewactivity", "=", activityId).and(new QFilter("reviewgroup", "!=", 0L));
    }

    private static QFilter notJoinedFilter(long activityId) {
        // Complement of joinedFilter. Together the two split an activity's objects into two
        // disjoint sets.
        return new QFilter("reviewactivity", "=", activityId).and(new QFilter("reviewgroup", "=", 0L));
    }
}
