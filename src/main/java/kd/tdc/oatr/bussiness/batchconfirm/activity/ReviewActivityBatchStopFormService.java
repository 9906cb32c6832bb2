/*
 * Before a batch "stop" runs on a partly valid selection, this shows a confirmation dialog telling
 * the user how many activities will stop and how many will be skipped.
 * handleValidateResultForSomeFail assembles the localized texts and counts. It fetches header
 * metadata through createExcelHeadData and exportable rows through createExcelExportData, then
 * sends everything to ConfirmPageUtil. The resulting page opens from the list view, and its close
 * callback is tagged "stop" so the form plugin can recognise the outcome.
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
 * description: 盘点活动批量终止的服务类
 */
public class ReviewActivityBatchStopFormService extends BatchConfirmBaseFormService {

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
        // This requires the plugin to be attached to a list view, since the dialog and the
        // selected rows both come from it.
        IListView listView = (IListView) formPlugin.getView();
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewActivityBatchStopFormService_0", "tdc-oatr-business", allRowsSize);
        // Rows that can stop are the selected total less the failures: 5 selected with 5 failed
        // gives "0", and no lower bound is applied.
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作终止的数据：", "ReviewActivityBatchStopFormService_1", "tdc-oatr-business");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewActivityBatchStopFormService_2", "tdc-oatr-business");
        // The suffix is today's date, formatted as year, month and day digits with nothing between
        // them.
        String excelName = String.format(ResManager.loadKDString("盘点活动终止确认数据_%S", "ReviewActivityBatchStopFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        // The irreversibility warning is shown as the dialog's last line, after the counts.
        String finalLbl = ResManager.loadKDString("该操作不可撤销，请确认是否继续？", "ReviewActivityBatchStopFormService_4", "tdc-oatr-business");

        // 构建Excel导出头
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        // 构建Excel导出数据
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);
        // 构建批量确认界面参数
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The callback id "stop" separates this dialog's close event from those of the start and
        // end dialogs sharing the same plugin.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "stop"));
        // 设置弹出页面标题
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewActivityBatchStopFormService_5", "tdc-oatr-business"));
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
        // The operation key is the only input to header selection.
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
        // Builds the id list from the primary key of each selected row; a non-numeric key throws
        // NumberFormatException at Long.valueOf.
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map((ListSelectedRow selectedRow) -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Queries only number, name, org, type, status and the two dates, the fields the exporter
        // reads.
        DynamicObject[] activitys = hrBaseServiceHelper.query("number,name,createorg,reviewtype,activitystatus,startdate,enddate", new QFilter[]{qFilter});
        // The exporter gets both the validation result and the loaded activities and returns one
        // map per spreadsheet row.
        return excelExportService.createExcelExportData(operationResult, activitys);
    }
}
