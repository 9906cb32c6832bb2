/*
 * Tests PermissionExternalService against permission rows saved before each test. The current user
 * holds two grants and user 9002 holds one. Org3 from the other user's grant never appears in an
 * expected result, so each check also shows that grants are filtered by user. Expected lists are
 * order-sensitive.
 */
package kd.tdc.oatr.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;

class PermissionExternalServiceTest extends StoreTestBase {

    private static final String ENTITY = "oatr_reviewactivity";
    /**
     * Permission item id used in every grant and in every call.
     */
    private static final String ITEM = "47150e89000000ac";

    private final PermissionExternalService service = new PermissionExternalService();

    private long org1;
    private long org2;
    private long subOrg1;

    /**
     * The current user holds grants on org1 (with its sub-orgs) and org2; another user holds one on org3.
     */
    @BeforeEach
    void saveGrants() {
        org1 = save("bos_org", "name", "O1").getLong("id");
        org2 = save("bos_org", "name", "O2").getLong("id");
        subOrg1 = save("bos_org", "name", "O1-1", "parent", org1).getLong("id");
        long org3 = save("bos_org", "name", "O3").getLong("id");
        // This grant alone includes sub-orgs and carries a bos_org dimension value and a data
        // rule. The rule limits adminorg.id to org1.
        save("perm_userpermission", "user", CURRENT_USER_ID, "entitynumber", ENTITY, "permitem", ITEM,
                "org", org1, "includesub", true, "dimnumber", "bos_org", "dimvalue", org1, "propkey", "adminorg",
                "datarule_tag", "{\"filterRows\":[{\"fieldName\":\"adminorg.id\",\"compareType\":\"in\",\"values\":[" + org1 + "]}]}");
        // A plain grant with no sub-orgs, dimension value or rule, so org2 shows in the org lists
        // but not in the dimension values.
        save("perm_userpermission", "user", CURRENT_USER_ID, "entitynumber", ENTITY, "permitem", ITEM, "org", org2);
        save("perm_userpermission", "user", 9002L, "entitynumber", ENTITY, "permitem", ITEM, "org", org3,
                "dimnumber", "bos_org", "dimvalue", org3);
    }

    @Test
    void getUserAdminOrgsGivesTheGrantedOrgsWithSubOrgs() {
        AuthorizedOrgResult result = service.getUserAdminOrgs(ENTITY, ITEM, "adminorg", Map.of());
        assertFalse(result.isHasAllOrgPerm());
        // Expected order puts each granted org's sub-orgs right after it: org1, subOrg1, then
        // org2.
        assertEquals(List.of(org1, subOrg1, org2), result.getHasPermOrgs());
    }

    @Test
    void getDimValueResultGivesTheUsersValuesOfThatDimension() {
        assertEquals(List.of(org1), service.getDimValueResult(ENTITY, ITEM, "bos_org").getDimValues());
    }

    @Test
    void getAllPermOrgsGivesTheGrantedOrgsWithSubOrgs() {
        assertEquals(List.of(org1, subOrg1, org2), service.getAllPermOrgs(ENTITY, ITEM).getHasPermOrgs());
    }

    @Test
    void getDataRuleForBdPropFiltersByTheGrantedRule() {
        // Of two activities, only the one whose admin org matches the granted rule is expected to
        // be visible through the returned filter.
        long inRule = save(ENTITY, "adminorg", org1).getLong("id");
        save(ENTITY, "adminorg", org2);
        QFilter rule = service.getDataRuleForBdProp(ENTITY, "adminorg", ITEM);
        List<Long> visible = Arrays.stream(new HRBaseServiceHelper(ENTITY).query("id", rule.toArray()))
                .map(activity -> activity.getLong("id")).collect(Collectors.toList());
        assertEquals(List.of(inRule), visible);
    }
}
