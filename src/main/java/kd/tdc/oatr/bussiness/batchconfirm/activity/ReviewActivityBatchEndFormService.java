/*
 * When a batch "end" run over the list passes validation for only some of the selected rows, this
 * builds a confirmation dialog. The dialog shows how many rows qualify and how many will be
 * skipped, and offers a spreadsheet of the selected review activities.
 * handleValidateResultForSomeFail builds the localized labels first. It then gets the column
 * headers from createExcelHeadData, keyed by the operation key, and the rows from
 * createExcelExportData, which loads the selected records. The dialog opens from the list view
 * with a close callback tagged "end".
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tdcs.bussiness.formservice.batchconfirm.BatchConfirmBaseFormService;
import kd.tdc.tdcs.bussiness.formservice.batchconfirm.ConfirmPageUtil;

/**
 * description: 盘点活动批量完成的服务类
 */
public class ReviewActivityBatchEndFormService extends BatchConfirmBaseFormService {

    /**
     * 处理有效性校验存在性校验失败的数据
     *
     * @param operationResult
     * @param operate
     * @param allRowsSize
     * @param failSize
     * @param formPlugin
     * @return
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {

        // The cast assumes the plugin's view is a list view, since both the dialog and the
        // selection lookup need one; any other view type throws ClassCastException here.
        IListView listView = (IListView) formPlugin.getView();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewActivityBatchEndFormService_0", "tdc-oatr-business", allRowsSize);
        // The qualifying count is the selected total minus the failures: 10 selected with 3 failed
        // gives "7". It is built as a string because the confirm page takes every figure as text.
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作完成的数据：", "ReviewActivityBatchEndFormService_1", "tdc-oatr-business");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewActivityBatchEndFormService_2", "tdc-oatr-business");
        // The date is formatted as digits with no separators and fills the %S slot; the uppercase
        // conversion leaves digits unchanged.
        String excelName = String.format(ResManager.loadKDString("盘点活动完成确认数据_%S", "ReviewActivityBatchEndFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        String finalLbl = ResManager.loadKDString("该操作不可撤销，请确认是否继续？", "ReviewActivityBatchEndFormService_4", "tdc-oatr-business");

        // 构建Excel导出头
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        // 构建Excel导出数据
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        // 构建批量确认界面参数
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The action id "end" comes back to the form plugin when the dialog closes, which is how
        // it can tell which batch action this dialog confirmed.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "end"));
        // 设置弹出页面标题
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewActivityBatchEndFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);
        // Returns true only after the confirm page has been handed to the view.
        return true;
    }

    /**
     * 构建Excel导出头
     *
     * @return
     */
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        ReviewActivityOpExcelExportService excelExportService = new ReviewActivityOpExcelExportService();
        // The operation key picks the header set, so the same exporter serves the end, start and
        // stop dialogs.
        String opKey = operate.getOperateKey();
        return excelExportService.createExcelHeadData(opKey);
    }

    /**
     * 构建Excel导出数据
     *
     * @param operationResult
     * @return
     */
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        ReviewActivityOpExcelExportService excelExportService = new ReviewActivityOpExcelExportService();
        IListView listView = (IListView) formPlugin.getView();
        // Keys pass through toString before Long.valueOf, so both Long and numeric string key
        // values parse; a non-numeric key throws NumberFormatException.
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map((ListSelectedRow selectedRow) -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Only the fields the export needs are loaded. Ids with no stored record return nothing,
        // so the array can be shorter than the selection.
        DynamicObject[] activitys = hrBaseServiceHelper.query("number,name,createorg,reviewtype,activitystatus,startdate,enddate", new QFilter[]{qFilter});
        return excelExportService.createExcelExportData(operationResult, activitys);
    }
}
