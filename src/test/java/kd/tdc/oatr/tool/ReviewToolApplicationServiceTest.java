/*
 * Tests ReviewToolApplicationService on inner and outer tools. Their group fields hold rows whose
 * fbasedataid points at review groups. tool() saves a tool with group rows in argument order, and
 * groups() reads the ids back in stored order. Because the expected lists are order-sensitive, the
 * tests also show that existing rows keep their place and added groups go to the end.
 */
package kd.tdc.oatr.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.application.ReviewToolApplicationService;

class ReviewToolApplicationServiceTest extends StoreTestBase {

    private static final String INNER = "oatr_innertoolentity";
    private static final String OUTER = "oatr_outertoolentity";

    private final ReviewToolApplicationService service = new ReviewToolApplicationService();

    private long group1;
    private long group2;
    private long group3;

    @BeforeEach
    void saveGroups() {
        group1 = save("oatr_reviewgroup", "name", "G1").getLong("id");
        group2 = save("oatr_reviewgroup", "name", "G2").getLong("id");
        group3 = save("oatr_reviewgroup", "name", "G3").getLong("id");
    }

    /**
     * Adds one group row per id, in argument order, then saves and returns the new tool's id.
     */
    private static long tool(String entity, String field, Long... groupIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject tool = helper.generateEmptyDynamicObject();
        for (Long groupId : groupIds) {
            tool.getDynamicObjectCollection(field).addNew().set("fbasedataid", groupId);
        }
        return helper.saveOne(tool).getLong("id");
    }

    private static List<Long> groups(String entity, String field, long toolId) {
        return load(entity, toolId).getDynamicObjectCollection(field).stream()
                .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    @Test
    void updateReviewInnerToolAddsSelectedAndRemovesUnselectedGroups() {
        long toolA = tool(INNER, "inner_reviewgroup", group1, group2);
        long toolB = tool(INNER, "inner_reviewgroup", group2);
        // Per tool, true means add and false means remove. Group1 is dropped, group2 is kept
        // without a duplicate, and group3 is appended, giving [group2, group3]. ToolB's empty map
        // leaves it unchanged.
        service.updateReviewInnerTool(Map.of(toolA, Map.of(group2, true, group3, true, group1, false), toolB, Map.of()));
        assertEquals(List.of(group2, group3), groups(INNER, "inner_reviewgroup", toolA));
        assertEquals(List.of(group2), groups(INNER, "inner_reviewgroup", toolB));
    }

    @Test
    void updateReviewOuterToolRemovesGroupOnlyFromTheToolItIsUnselectedIn() {
        long toolA = tool(OUTER, "outer_reviewgroup", group1, group2);
        long toolB = tool(OUTER, "outer_reviewgroup", group2);
        // Removing group2 from toolA must leave toolB's group2 alone, while group1 is appended
        // after it.
        service.updateReviewOuterTool(Map.of(toolA, Map.of(group2, false), toolB, Map.of(group1, true)));
        assertEquals(List.of(group1), groups(OUTER, "outer_reviewgroup", toolA));
        assertEquals(List.of(group2, group1), groups(OUTER, "outer_reviewgroup", toolB));
    }

    @Test
    void saveReviewToolCreatesANewToolThenUpdatesItByItsPk() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewtool");
        DynamicObject tool = helper.generateEmptyDynamicObject();
        tool.set("name", "360");
        // The unsaved tool is expected to carry its new primary key afterwards, since the next
        // line loads by it.
        service.saveReviewTool(tool);
        DynamicObject stored = load("oatr_reviewtool", tool.getPkValue());
        stored.set("name", "360 new");
        // Saving the stored object again must update the same record, so only one tool exists at
        // the end.
        service.saveReviewTool(stored);
        DynamicObject[] tools = helper.query("id,name", null);
        assertEquals(1, tools.length);
        assertEquals("360 new", tools[0].getString("name"));
    }

    @Test
    void deleteOuterToolByFilterDeletesOnlyMatchingTools() {
        long toolA = tool(OUTER, "outer_reviewgroup", group1);
        long toolB = tool(OUTER, "outer_reviewgroup", group2);
        service.deleteOuterToolByFilter(new QFilter("id", "=", toolA).toArray());
        // A deleted tool is expected to load as null.
        assertNull(load(OUTER, toolA));
        assertEquals(List.of(group2), groups(OUTER, "outer_reviewgroup", toolB));
    }

    @Test
    void deleteRelReviewGroupStripsTheGroupFromEveryToolSharingIt() {
        long innerA = tool(INNER, "inner_reviewgroup", group1, group2);
        long innerB = tool(INNER, "inner_reviewgroup", group1);
        long outerC = tool(OUTER, "outer_reviewgroup", group3, group1);
        // Group1 is stripped from tools of both entities; innerB is left with no groups, and the
        // remaining order is kept.
        service.deleteRelReviewGroup(List.of(group1));
        assertEquals(List.of(group2), groups(INNER, "inner_reviewgroup", innerA));
        assertEquals(List.of(), groups(INNER, "inner_reviewgroup", innerB));
        assertEquals(List.of(group3), groups(OUTER, "outer_reviewgroup", outerC));
    }
}
