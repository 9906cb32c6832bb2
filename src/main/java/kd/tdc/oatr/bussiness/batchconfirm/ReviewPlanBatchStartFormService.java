/*
 * Shows a confirmation page when a batch "start" on review plans passes validation for some
 * selected rows but not all. handleValidateResultForSomeFail prepares counts and labels, then
 * takes export headers from createExcelHeadData and export rows from createExcelExportData, both
 * delegating to ReviewPlanOpExcelExportService. The page closes back to the list plugin under the
 * action id "start", so the user's confirmation is acted on there.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
 * 盘点计划启动批量操作二次确认服务
 */
public class ReviewPlanBatchStartFormService extends BatchConfirmBaseFormService {

	/**
	 * 处理校验结果不为空且校验失败数小于选中数的情况，校验失败后的相应操作需自定义（如弹二次确认框、记录校验失败数据等）
	 *
	 * @return true表示上述处理完成，程序需终止执行，false则仍会继续执行完成操作逻辑
	 */
	@Override
	protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
			int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
		// The view must be a list view; otherwise this cast throws ClassCastException before any
		// page is built.
		IListView listView = ((IListView)formPlugin.getView());

		String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewPlanBatchStartFormService_0", "tdc-oatr-business",
				allRowsSize);
		// Eligible and skipped counts are sent as strings, so 8 selected with 2 failing shows 6
		// and 2.
		String fitNumLbl = "" + (allRowsSize - failSize);
		String fitLbl = ResManager.loadKDString("符合条件，可操作启动的数据：", "ReviewPlanBatchStartFormService_1", "tdc-oatr-business");
		String noFitNumLbl = "" + failSize;
		String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewPlanBatchStartFormService_2",
				"tdc-oatr-business");
		// The current date in eight yyyyMMdd digits fills %S in the workbook name; upper-casing by
		// %S has no effect on digits.
		String excelName = String.format(ResManager.loadKDString("盘点计划启动确认数据_%S", "ReviewPlanBatchStartFormService_3",
				"tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		String finalLbl = ResManager.loadKDString("启动后计划将无法删除，该操作不可撤销，确定要继续吗？", "ReviewPlanBatchStartFormService_4",
				"tdc-oatr-business");

		// 获取导出模板
		List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
		// 获取导出数据
		List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

		// 创建二次确认
		FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
				noFitLbl, finalLbl, excelName, exportDataList, headDataList);
		// "start" is the action id returned to the plugin's closed callback, separating this
		// confirmation from other pages the plugin opens.
		confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "start"));
		confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewPlanBatchStartFormService_5", "tdc-oatr-business"));
		listView.showForm(confirmPage);
		// True makes the base class stop here; the start operation is not run by this method but
		// left to the close callback.
		return true;
	}

	/**
	 * 创建导出模板
	 *
	 * @param operate 操作
	 */
	protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
		ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
		// Header layout depends on the operation key and the list's bill form id, both handed to
		// the export service.
		String opKey = operate.getOperateKey();
		IListView listView = ((IListView) operate.getView());
		String formId = listView.getBillFormId();
		return excelExportService.createExcelHeadData(opKey, formId);
	}

	/**
	 * 创建导出数据
	 *
	 * @param operationResult 操作结果
	 * @param operate 操作
	 * @param formPlugin 插件
	 */
	protected List<Map<String, Object>> createExcelExportData(
														   OperationResult operationResult,
														   FormOperate operate,
														   AbstractFormPlugin formPlugin) {
		ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
		// 选中计划Id
		IListView listView = (IListView) formPlugin.getView();
		// All selected plans are collected, passing and failing alike; keys are converted via
		// toString, so a non-numeric key throws NumberFormatException.
		List<Long> pkIds = listView.getSelectedRows().stream().map(e -> (Long.valueOf(e.getPrimaryKeyValue().toString())))
				.collect(Collectors.toList());

		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
		QFilter qFilter = new QFilter("id", "in", pkIds);
		// The query loads only these seven fields, so a new export column needs its field added to
		// this list.
		DynamicObject[] reviewPlans = hrBaseServiceHelper.query("number,name,activitynum,planstatus,reviewyear,startdate,enddate",
				new QFilter[] {qFilter});
		return excelExportService.createExcelExportData(operationResult, reviewPlans);
	}
}
