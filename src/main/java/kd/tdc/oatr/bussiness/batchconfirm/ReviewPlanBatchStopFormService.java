/*
 * Shows a confirmation page when a batch "stop" on review plans passes validation for some
 * selected rows but not all. handleValidateResultForSomeFail assembles counts and labels, then
 * gets export headers from createExcelHeadData and export rows from createExcelExportData, both
 * built by ReviewPlanOpExcelExportService. The page closes back to the list plugin under the
 * action id "stop", where the user's choice is handled.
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
 * 盘点计划终止批量操作二次确认服务
 */
public class ReviewPlanBatchStopFormService extends BatchConfirmBaseFormService {

	/**
	 * 处理校验结果不为空且校验失败数小于选中数的情况，校验失败后的相应操作需自定义（如弹二次确认框、记录校验失败数据等）
	 *
	 * @return true表示上述处理完成，程序需终止执行，false则仍会继续执行完成操作逻辑
	 */
	@Override
	protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
			int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
		// This cast requires a list view; a plugin on another kind of view throws
		// ClassCastException.
		IListView listView = ((IListView)formPlugin.getView());

		String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewPlanBatchStopFormService_0", "tdc-oatr-business",
				allRowsSize);
		// Counts become strings for the page: 5 selected with 1 failing gives 4 eligible and 1
		// skipped.
		String fitNumLbl = "" + (allRowsSize - failSize);
		String fitLbl = ResManager.loadKDString("符合条件，可操作终止的数据：", "ReviewPlanBatchStopFormService_1", "tdc-oatr-business");

		String noFitNumLbl = "" + failSize;
		String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewPlanBatchStopFormService_2",
				"tdc-oatr-business");
		// Today's date as eight yyyyMMdd digits fills the %S slot, giving a new workbook name each
		// day; %S upper-casing leaves digits as they are.
		String excelName = String.format(ResManager.loadKDString("盘点计划终止确认数据_%S", "ReviewPlanBatchStopFormService_3",
				"tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		String finalLbl = ResManager.loadKDString("终止后盘点计划将无法修改且无法被盘点活动引用， 该操作不可撤销，确定要继续吗？", "ReviewPlanBatchStopFormService_4",
				"tdc-oatr-business");

		// 获取导出模板
		List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
		// 获取导出数据
		List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);


		// 创建表单
		FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
				noFitLbl, finalLbl, excelName, exportDataList, headDataList);

		// The action id "stop" is what the plugin's closed callback receives to recognise this
		// confirmation among its other pages.
		confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "stop"));
		confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewPlanBatchStopFormService_5", "tdc-oatr-business"));
		listView.showForm(confirmPage);
		// Returning true makes the base class end processing; the stop operation is not carried
		// out by this method.
		return true;
	}

	/**
	 * 创建导出模板
	 *
	 * @param operate 操作
	 */
	protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
		ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
		// The export service builds headers from the operation key together with the list's bill
		// form id.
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
		// Keys of all selected rows are gathered, not only failed ones; each goes through toString
		// and Long.valueOf, so a non-numeric key throws NumberFormatException.
		List<Long> pkIds = listView.getSelectedRows().stream().map(e -> (Long.valueOf(e.getPrimaryKeyValue().toString())))
				.collect(Collectors.toList());

		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
		QFilter qFilter = new QFilter("id", "in", pkIds);
		// Only these seven plan fields are read, so any field the export service needs for a
		// column must appear in this list.
		DynamicObject[] reviewPlans = hrBaseServiceHelper.query("number,name,activitynum,planstatus,reviewyear,startdate,enddate",
				new QFilter[] {qFilter});
		return excelExportService.createExcelExportData(operationResult, reviewPlans);

	}

}
