// Stand-in for the permission service's grants, for running here: perm_userpermission rows in the store (user, entitynumber, permitem; org, includesub, allorg; dimnumber, dimvalue, alldimvalue; propkey, datarule_tag).
package kd.hr.hbp.business.servicehelper.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class PermissionRecords {

    private PermissionRecords() {
    }

    public static List<DynamicObject> of(long userId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entitynumber", "=", entityNumber))
                .and(new QFilter("permitem", "=", permItemId));
        return Arrays.asList(new HRBaseServiceHelper("perm_userpermission").query("*", filter.toArray()));
    }

    public static boolean hasAllOrg(List<DynamicObject> records) {
        return records.stream().anyMatch(record -> record.getBoolean("allorg"));
    }

    /**
     * 授权组织，含下级时加入全部下级组织
     */
    public static List<Long> orgs(List<DynamicObject> records) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject record : records) {
            long orgId = record.getLong("org");
            if (orgId != 0L) {
                orgIds.add(orgId);
                if (record.getBoolean("includesub")) {
                    orgIds.addAll(AdminOrgStructService.subOrgIds(List.of(orgId)));
                }
            }
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 数据规则（各条规则的或）；没有规则时为null
     */
    public static QFilter dataRule(List<DynamicObject> records, String propKey, String entityNumber) {
        QFilter rule = null;
        for (DynamicObject record : records) {
            String ruleJson = record.getString("datarule_tag");
            String recordPropKey = record.getString("propkey");
            if (ruleJson == null || ruleJson.isEmpty() || !String.valueOf(propKey).equals(String.valueOf(recordPropKey))) {
                continue;
            }
            FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityNumber),
                    SerializationUtils.fromJsonString(ruleJson, FilterCondition.class));
            builder.buildFilter();
            if (builder.getQFilter() != null) {
                rule = rule == null ? builder.getQFilter() : rule.or(builder.getQFilter());
            }
        }
        return rule;
    }
}
