// Stand-in for the talent-development cloud's talent pool service (talp), for running here: stores recommendations as talp_talentrecommend rows and answers what it saved.
package kd.hr.hbp.business.servicehelper.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TalentPoolService {

    private static final HRBaseServiceHelper RECOMMEND_HELPER = new HRBaseServiceHelper("talp_talentrecommend");

    @SuppressWarnings("unchecked")
    public Map<String, Object> saveTalentRecommend(Map<String, Object> recommendData) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) recommendData.get("data")) {
            DynamicObject recommend = RECOMMEND_HELPER.generateEmptyDynamicObject();
            recommend.set("org", recommendData.get("org"));
            recommend.set("recommendsource", recommendData.get("recommendsource"));
            item.forEach(recommend::set);
            RECOMMEND_HELPER.saveOne(recommend);
            Map<String, Object> savedItem = new HashMap<>(item);
            savedItem.put("id", recommend.getPkValue());
            saved.add(savedItem);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("data", saved);
        return result;
    }
}
