/*
 * Drives each batch confirm service through afterBatchOperation with a stub list view and
 * hand-built operation results, then checks the confirmation page's counts, labels, file name,
 * export headers and rows. A page is expected only when some, but not all, selected rows fail.
 */
package kd.tdc.oatr.batchconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.oatr.StoreTestBase;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchEndFormService;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStartFormService;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStopFormService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchEndFormService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStartFormService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStopFormService;
import kd.tdc.tdcs.bussiness.formservice.batchconfirm.BatchConfirmBaseFormService;

/**
 * The six batch start/stop/end confirmation pages of review plans and review activities, run as a list plugin
 * runs them after a batch operation on three saved records.
 */
class BatchConfirmFormServiceTest extends StoreTestBase {

    private static final String PLAN = "oatr_reviewplans";

    private static final String ACTIVITY = "oatr_reviewactivity";

    private static final Date START_DATE = date(2024, 1, 1);

    private static final Date END_DATE = date(2024, 12, 31);

    /**
     * Each case supplies the service, its entity, the operation key, the operation's display word
     * used in the labels, and the export file name prefix.
     */
    static Stream<Arguments> services() {
        return Stream.of(
                arguments(new ReviewPlanBatchStartFormService(), PLAN, "start", "启动", "盘点计划启动确认数据_"),
                arguments(new ReviewPlanBatchStopFormService(), PLAN, "stop", "终止", "盘点计划终止确认数据_"),
                arguments(new ReviewPlanBatchEndFormService(), PLAN, "end", "完成", "盘点计划完成确认数据_"),
                arguments(new ReviewActivityBatchStartFormService(), ACTIVITY, "start", "启动", "盘点活动启动确认数据_"),
                arguments(new ReviewActivityBatchStopFormService(), ACTIVITY, "stop", "终止", "盘点活动终止确认数据_"),
                arguments(new ReviewActivityBatchEndFormService(), ACTIVITY, "end", "完成", "盘点活动完成确认数据_"));
    }

    @ParameterizedTest
    @MethodSource("services")
    void showsConfirmPageWithEverySelectedRowWhenSomeFail(BatchConfirmBaseFormService service, String entity,
            String opKey, String opName, String excelPrefix) {
        List<Long> ids = saveThree(entity);
        AbstractFormPlugin plugin = listPlugin(entity, ids);
        ListView listView = (ListView) plugin.getView();
        // the second record fails twice: it is skipped once, with both messages
        OperationResult result = new OperationResult();
        result.addErrorInfo(errorInfo(ids.get(1), "状态不符"));
        result.addErrorInfo(errorInfo(ids.get(1), "日期已过"));

        // Expected to return true with exactly one page shown, because one of the three rows
        // fails.
        assertTrue(service.afterBatchOperation(new FormOperate(opKey, listView), result, plugin));

        assertEquals(1, listView.getShownForms().size());
        FormShowParameter page = listView.getShownForms().get(0);
        assertEquals("tdcs_batchconfirm", page.getFormId());
        assertEquals("操作确认", page.getCaption());
        assertEquals(opKey, page.getCloseCallBack().getActionId());
        // Counts go by failed record, not by error: two errors on one record give 1 unfitting and
        // 2 fitting rows out of 3.
        assertEquals("共选中数据：3", page.getCustomParam("allNumLbl"));
        assertEquals("2", page.getCustomParam("fitNumLbl"));
        assertEquals("符合条件，可操作" + opName + "的数据：", page.getCustomParam("fitLbl"));
        assertEquals("1", page.getCustomParam("noFitNumLbl"));
        assertEquals("不符合条件，将自动为您跳过的数据：", page.getCustomParam("noFitLbl"));
        // The file name ends with today's date in BASIC_ISO_DATE form, eight digits for year,
        // month and day.
        assertEquals(excelPrefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE),
                page.getCustomParam("excelName"));

        @SuppressWarnings("unchecked")
        List<HRExportHeadObject> heads = (List<HRExportHeadObject>) page.getCustomParam("headDataList");
        // Header keys must follow expectedRow's insertion order, so errormsg is the last column
        // and its title is built from the operation word.
        List<String> fields = new ArrayList<>(expectedRow(entity, 0, "").keySet());
        assertEquals(fields, heads.stream().map(HRExportHeadObject::getFieldKey).collect(Collectors.toList()));
        assertEquals("不可" + opName + "原因", heads.get(heads.size() - 1).getFieldName());

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.getCustomParam("exportDataList");
        // Rows are matched by number because their order on the page is not asserted.
        Map<Object, Map<String, Object>> rowsByNumber = rows.stream()
                .collect(Collectors.toMap(row -> row.get("number"), row -> row));
        // The failed record's messages are joined with a full-width semicolon in the order they
        // were added, and the other rows have an empty reason.
        assertEquals(Map.of("N0", expectedRow(entity, 0, ""), "N1", expectedRow(entity, 1, "状态不符；日期已过"),
                "N2", expectedRow(entity, 2, "")), rowsByNumber);
    }

    @Test
    void showsNoPageWhenNoneOrAllFail() {
        List<Long> ids = saveThree(ACTIVITY);
        AbstractFormPlugin plugin = listPlugin(ACTIVITY, ids);
        ListView listView = (ListView) plugin.getView();
        FormOperate operate = new FormOperate("stop", listView);
        ReviewActivityBatchStopFormService service = new ReviewActivityBatchStopFormService();

        // With no errors there is nothing to skip, so no page is shown and the result is false.
        assertFalse(service.afterBatchOperation(operate, new OperationResult(), plugin));
        OperationResult allFail = new OperationResult();
        ids.forEach(id -> allFail.addErrorInfo(errorInfo(id, "状态不符")));
        // When every row fails nothing is left to run, so again no page is shown.
        assertFalse(service.afterBatchOperation(operate, allFail, plugin));

        assertTrue(listView.getShownForms().isEmpty());
    }

    /**
     * Saves three records numbered N0..N2; activities get a create org and a review type.
     */
    private static List<Long> saveThree(String entity) {
        // Saved for both entities, though only activity rows reference them.
        Object org = save("bos_org", "number", "ORG", "name", "总部").getPkValue();
        Object reviewType = save("oatr_reviewtype", "number", "RT", "name", "年度盘点").getPkValue();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Row i gets activitynum i for plans, giving the distinct values 0, 1 and 2.
            Object id = PLAN.equals(entity)
                    ? save(PLAN, "number", "N" + i, "name", "名称" + i, "activitynum", i, "planstatus", "A",
                            "reviewyear", "2024", "startdate", START_DATE, "enddate", END_DATE).getPkValue()
                    : save(ACTIVITY, "number", "N" + i, "name", "名称" + i, "createorg", org, "reviewtype", reviewType,
                            "activitystatus", "A", "startdate", START_DATE, "enddate", END_DATE).getPkValue();
            ids.add((Long) id);
        }
        return ids;
    }

    /**
     * Mirrors one exported row: reference fields appear by name and dates as yyyy-MM-dd.
     * LinkedHashMap keeps the column order that the header check relies on.
     */
    private static Map<String, Object> expectedRow(String entity, int i, String errorMsg) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("number", "N" + i);
        row.put("name", "名称" + i);
        if (PLAN.equals(entity)) {
            row.put("activitynum", i);
            row.put("planstatus", "A");
            row.put("reviewyear", "2024");
        } else {
            row.put("createorg", "总部");
            row.put("reviewtype", "年度盘点");
            row.put("activitystatus", "A");
        }
        row.put("startdate", "2024-01-01");
        row.put("enddate", "2024-12-31");
        row.put("errormsg", errorMsg);
        return row;
    }

    private static AbstractFormPlugin listPlugin(String entity, List<Long> ids) {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        // Selection rows carry only the primary keys, which match the three saved records.
        ids.forEach(id -> selectedRows.add(new ListSelectedRow(id)));
        // An empty anonymous subclass serves as the plugin that holds the list view.
        AbstractFormPlugin plugin = new AbstractFormPlugin() {};
        plugin.setView(new ListView(entity, selectedRows));
        return plugin;
    }

    /**
     * Ties an error to one record by primary key, which is how failures are matched to rows.
     */
    private static OperateErrorInfo errorInfo(Long pk, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setPkValue(pk);
        errorInfo.setMessage(message);
        return errorInfo;
    }

    /**
     * Midnight in the system zone, so formatting in that zone gives the same calendar day.
     */
    private static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
