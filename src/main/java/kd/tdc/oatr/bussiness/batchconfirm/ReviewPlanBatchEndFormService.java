/*
 * Shows a confirmation page when a batch "end" on review plans passes validation for some selected
 * rows but not all. handleValidateResultForSomeFail builds the counts and labels, then gets export
 * headers from createExcelHeadData and export rows from createExcelExportData, which both delegate
 * to ReviewPlanOpExcelExportService. The page closes back to the list plugin under the action id
 * "end", so the user's answer is handled there rather than here.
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
 * 盘点计划完成批量操作二次确认服务
 */
public class ReviewPlanBatchEndFormService extends BatchConfirmBaseFormService {

	/**
	 * 处理校验结果不为空且校验失败数小于选中数的情况，校验失败后的相应操作需自定义（如弹二次确认框、记录校验失败数据等）
	 *
	 * @return true表示上述处理完成，程序需终止执行，false则仍会继续执行完成操作逻辑
	 */
	@Override
	protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
			int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
		// The cast assumes the plugin sits on a list view; any other view type throws
		// ClassCastException here.
		IListView listView = ((IListView)formPlugin.getView());

		String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewPlanBatchEndFormService_0", "tdc-oatr-business",
				allRowsSize);
		// Counts are passed as plain strings: with 10 rows selected and 3 failing, the page shows
		// 7 eligible and 3 skipped.
		String fitNumLbl = "" + (allRowsSize - failSize);
		String fitLbl = ResManager.loadKDString("符合条件，可操作完成的数据：", "ReviewPlanBatchEndFormService_1", "tdc-oatr-business");
		String noFitNumLbl = "" + failSize;
		String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewPlanBatchEndFormService_2",
				"tdc-oatr-business");
		// The date comes out as eight yyyyMMdd digits and fills the %S slot, so the workbook name
		// changes daily; %S upper-cases its text, which leaves digits unchanged.
		String excelName = String.format(ResManager.loadKDString("盘点计划完成确认数据_%S", "ReviewPlanBatchEndFormService_3",
				"tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		String finalLbl = ResManager.loadKDString("完成后，计划将无法修改且无法被盘点活动引用。该操作不可撤销，是否继续？", "ReviewPlanBatchEndFormService_4",
				"tdc-oatr-business");

		// 创建导出模板
		List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
		// 创建导出数据
		List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

		// 创建表单
		FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
				noFitLbl, finalLbl, excelName, exportDataList, headDataList);
		// "end" is the action id the plugin's closed callback receives, which tells this
		// confirmation apart from other pages it opens.
		confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "end"));
		confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewPlanBatchEndFormService_5", "tdc-oatr-business"));
		listView.showForm(confirmPage);
		// Returning true tells the base class that handling is done and it must stop; the end
		// operation itself is not run by this method.
		return true;
	}

	/**
	 * 创建导出模板
	 *
	 * @param operate 操作
	 */
	protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
		ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
		// The operation key and the list's bill form id are the two inputs the export service
		// builds the header rows from.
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
		// Every selected row is taken, not only the failing ones; each key is read through its
		// string form, so a non-numeric key throws NumberFormatException.
		List<Long> pkIds = listView.getSelectedRows().stream().map(e -> (Long.valueOf(e.getPrimaryKeyValue().toString())))
				.collect(Collectors.toList());

		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
		QFilter qFilter = new QFilter("id", "in", pkIds);
		// Only these seven fields are loaded, so any column the export service reads must also be
		// listed here.
		DynamicObject[] reviewPlans = hrBaseServiceHelper.query("number,name,activitynum,planstatus,reviewyear,startdate,enddate",
				new QFilter[] {qFilter});
		return excelExportService.createExcelExportData(operationResult, reviewPlans);
	}
}
