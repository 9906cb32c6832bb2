/*
 * Person lookups for review objects: direct superiors (hrpi_directsuperior) and the users
 * (bos_user) linked to persons.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员相关查询服务
 */
public class PersonAboutQueryService {

    /**
     * Helper over hrpi_directsuperior.
     */
    private static final HRBaseServiceHelper DIRECT_SUPERIOR_HELPER = new HRBaseServiceHelper("hrpi_directsuperior");

    /**
     * Helper over bos_user.
     */
    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");

    /**
     * 查询人员的直接上级
     *
     * @param personIds 人员id
     * @return 人员id -> 直接上级列表（person.id 为上级人员id）
     */
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        // Returns one row per person–superior relation, so a person can have several rows.
        DynamicObject[] superiors = DIRECT_SUPERIOR_HELPER.queryOriginalArray("person,superior",
                new QFilter[]{new QFilter("person", "in", personIds)});
        Map<Long, List<Map<String, Object>>> directSuperiorOfPerson = new HashMap<>(personIds.size());
        for (DynamicObject superior : superiors) {
            // Each superior is wrapped in a one-entry map under the key "person.id", holding the
            // superior's person id.
            Map<String, Object> superiorMap = new HashMap<>(2);
            superiorMap.put("person.id", superior.getLong("superior"));
            // Groups the superior maps by person. Persons without superiors are absent from the
            // result rather than mapped to an empty list.
            directSuperiorOfPerson.computeIfAbsent(superior.getLong("person"), key -> new ArrayList<>()).add(superiorMap);
        }
        return directSuperiorOfPerson;
    }

    /**
     * 查询人员对应的用户
     *
     * @param personIds 人员id
     * @return 人员id -> 用户id
     */
    public Map<Long, Long> getUserPersonMap(List<Long> personIds) {
        // Reads every user linked to any of the given persons.
        DynamicObject[] users = USER_HELPER.queryOriginalArray("id,person", new QFilter[]{new QFilter("person", "in", personIds)});
        // The map's keys are person ids and its values are user ids.
        Map<Long, Long> userPersonMap = new HashMap<>(users.length);
        for (DynamicObject user : users) {
            // putIfAbsent keeps the first user the query returns when several users link to one
            // person. Persons with no linked user are absent from the result.
            userPersonMap.putIfAbsent(user.getLong("person"), user.getLong("id"));
        }
        return userPersonMap;
    }
}
