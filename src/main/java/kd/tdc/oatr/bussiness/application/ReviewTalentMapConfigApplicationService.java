/*
 * Exposes three talent-map operations tied to a review activity: working out each person's grid
 * position, fetching the map's name information, and validating per-person dimension data. Each
 * method follows the same path. It returns an empty map when the input map is empty or the
 * activity id is null or zero. Otherwise it loads the activity record through
 * ReviewTalentMapQueryService, passes that record and the inputs to ReviewTalentMapService, then
 * logs and returns the result. No state is shared between calls, since every call builds its own
 * service instances.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.oatr.bussiness.domain.activity.ReviewTalentMapService;
import kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService;

/**
 * 评审通道-优才地图结果配置服务-应用服务
 */
public class ReviewTalentMapConfigApplicationService {

    /**
     * One logger for the class; only the grid-position method logs at error level when its input
     * guard trips, while the other two methods return quietly.
     */
    private static final Log LOG = LogFactory.getLog(ReviewTalentMapConfigApplicationService.class);


    /**
     * 计算人员的网格位置
     *
     * @param personDimensionData 人员的维度数据 key：人员id、value：map<维度id,value>
     * @param activityId 活动id
     * @return key：personId、value:{key网格维度,value网格项}
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData, Long activityId) {
        ReviewTalentMapService reviewTalentMapService = new ReviewTalentMapService();
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();

        // A zero id counts as missing. For example, activityId 0 with any person data returns an
        // empty map without calling the query service. The map returned here is new and mutable.
        if(personDimensionData.isEmpty() || activityId == null || activityId == 0){
            LOG.error("ReviewTalentMapConfigApplicationService.getTalentMapGridPosition: params exists empty value, personDimensionData={},activityId={}",
                    personDimensionData,activityId);
            return Maps.newHashMap();
        }

        // The domain service receives the loaded activity record rather than its id, so this
        // lookup must happen before the computation.
        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);
        Map<String, Map<Long, String>> talentMapGridPositionInfo = reviewTalentMapService.getTalentMapGridPosition(personDimensionData, activity);
        // Inputs and result are logged together at info level, so every call writes the whole
        // person dimension map to the log.
        LOG.info("ReviewTalentMapConfigApplicationService.getTalentMapGridPosition: params is personDimensionData={},activityId={}, the result is {}",
                personDimensionData,activityId,talentMapGridPositionInfo);
        return talentMapGridPositionInfo;
    }

    /**
     * 获取优才地图名称信息
     *
     * @param activityId 活动id
     * @return 优才地图名称信息
     */
    public Map<String, String> getTalentMapName(Long activityId) {
        ReviewTalentMapService reviewTalentMapService = new ReviewTalentMapService();
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();
        // There is no data map to check here and no error log, so a null or zero id just yields an
        // empty map.
        if(activityId == null || activityId == 0){
            return Maps.newHashMap();
        }
        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);
        Map<String, String> talentMapNameInfo = reviewTalentMapService.getTalentMapNameInfo(activity);
        LOG.info("ReviewTalentMapConfigApplicationService.getTalentMapName: param activityId={}, the result={}",
                activityId,talentMapNameInfo);
        return talentMapNameInfo;
    }


    /**
     * 校验维度数据
     *
     * @param personDimensionData key：人员id、value：map<维度id,value>
     * @param activityId 活动id
     * @return key：人员id、value: map<维度Id,map<校验项，校验结果>>
     */
    public Map<String, Map<Long, Map<String, Object>>> validateDimensionData(Map<String, Map<Long, Object>> personDimensionData, Long activityId) {

        ReviewTalentMapService reviewTalentMapService = new ReviewTalentMapService();
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();

        // Same guard as the grid-position method but without logging, so a caller cannot tell this
        // early empty map apart from an empty result produced by the domain service.
        if(personDimensionData.isEmpty() || activityId == null || activityId == 0){
            return Maps.newHashMap();
        }

        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);
        // The result nests three levels deep: person id, then dimension id, then a map from check
        // item to check result.
        Map<String, Map<Long, Map<String, Object>>> validateDimensionDataResult = reviewTalentMapService.validateDimensionData(personDimensionData,activity);

        LOG.info("ReviewTalentMapConfigApplicationService.validateDimensionData: personDimensionData={}, activityId={}, the result={}",
                personDimensionData,activityId,validateDimensionDataResult);

        return validateDimensionDataResult;
    }

}
