// Stand-in for the talent-development cloud's review result service (tdcs), for running here: stores the results as tdcs_reviewresult rows.
package kd.hr.hbp.business.servicehelper.remote;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewResultService {

    private static final HRBaseServiceHelper RESULT_HELPER = new HRBaseServiceHelper("tdcs_reviewresult");

    /**
     * 同一活动、人才档案与地图的结果覆盖原结果
     */
    public void syncReviewResult(List<Map<String, Object>> reviewResults) {
        for (Map<String, Object> reviewResult : reviewResults) {
            QFilter filter = new QFilter("activityid", "=", reviewResult.get("activityid"))
                    .and(new QFilter("talentfile", "=", reviewResult.get("talentfile")))
                    .and(new QFilter("mapkey", "=", reviewResult.get("mapkey")));
            DynamicObject row = RESULT_HELPER.queryOne("*", filter.toArray());
            if (row == null) {
                row = RESULT_HELPER.generateEmptyDynamicObject();
            }
            for (Map.Entry<String, Object> field : reviewResult.entrySet()) {
                row.set(field.getKey(), field.getValue());
            }
            RESULT_HELPER.saveOne(row);
        }
    }
}
