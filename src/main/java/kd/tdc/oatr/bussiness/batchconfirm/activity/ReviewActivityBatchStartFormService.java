/*
 * When a batch "start" run finds that only part of the selection is valid, this opens a
 * confirmation dialog before anything is started. handleValidateResultForSomeFail fills in the
 * selected, qualifying and skipped counts, the file name and the warning text. It then gathers
 * header definitions through createExcelHeadData and row data through createExcelExportData. The
 * latter reads the selected primary keys from the list, queries those review activities and hands
 * them to the exporter with the validation result. The dialog's close callback carries "start".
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
 * description: 盘点活动批量启动的服务类
 */
public class ReviewActivityBatchStartFormService extends BatchConfirmBaseFormService {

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
        // The list view is needed twice: to show the dialog and, through createExcelExportData, to
        // read the selection; a non-list view fails at this cast.
        IListView listView = (IListView) formPlugin.getView();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewActivityBatchStartFormService_0", "tdc-oatr-business", allRowsSize);
        // Example: 8 rows selected and 2 rejected by validation gives "6" rows that can be
        // started.
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作启动的数据：", "ReviewActivityBatchStartFormService_1", "tdc-oatr-business");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewActivityBatchStartFormService_2", "tdc-oatr-business");
        // The current date, in compact digit form, becomes the file name's suffix, so exports made
        // on different days get different names.
        String excelName = String.format(ResManager.loadKDString("盘点活动启动确认数据_%S", "ReviewActivityBatchStartFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        String finalLbl = ResManager.loadKDString("该操作不可撤销，请确认是否继续？", "ReviewActivityBatchStartFormService_4", "tdc-oatr-business");

        // 构建Excel导出头
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        // 构建Excel导出数据
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        // 构建批量确认界面参数
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // "start" is the action id the form plugin sees on close; it must match what that plugin
        // checks for.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "start"));
        // 设置弹出页面标题
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewActivityBatchStartFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * 构建Excel导出头
     *
     * @return
     */
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        ReviewActivityOpExcelExportService excelExportService = new ReviewActivityOpExcelExportService();
        // Headers depend on the operation key, so the spreadsheet columns follow whichever
        // operation triggered the dialog.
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
        // Uses the view's current selection, not the operation result, so every selected row is
        // exported, valid or not.
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map((ListSelectedRow selectedRow) -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // The record set is bounded by the id filter. A deleted or missing id yields no row, and
        // an empty selection yields an empty filter list.
        DynamicObject[] activitys = hrBaseServiceHelper.query("number,name,createorg,reviewtype,activitystatus,startdate,enddate", new QFilter[]{qFilter});
        // Pairs the validation result with the loaded records so the exporter can build the
        // spreadsheet rows.
        return excelExportService.createExcelExportData(operationResult, activitys);
    }
}
