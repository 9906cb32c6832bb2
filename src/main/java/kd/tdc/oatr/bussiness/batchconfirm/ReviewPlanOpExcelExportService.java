/*
 * Supplies the export columns for review plans: seven plan fields in fixed order, to which the
 * base class appends the failure-reason column.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * 盘点计划批量操作二次确认导出服务
 */
public class ReviewPlanOpExcelExportService extends AbstractOpExcelExportService {

	/**
	 * 创建导出模板
	 *
	 * @param opKey 操作标识
	 * @param formId 列表单据标识
	 */
	public List<HRExportHeadObject> createExcelHeadData(String opKey, String formId) {
		// The head comes from the base class, so it has the same columns, in the same order, as
		// the rows from createExcelExportData.
		return createExcelHeadDataByOp(opKey);
	}

	@Override
	protected Map<String, String> getFieldNames() {
		// Insertion order here is the column order of both head and rows. Each key must be a field
		// the exported plans carry, because the base reads it with data.get. The start and end
		// dates come out as yyyy-MM-dd when they are read as Date values.
		Map<String, String> fieldNames = new LinkedHashMap<>();
		fieldNames.put("number", ResManager.loadKDString("计划编码", "ReviewPlanOpExcelExportService_0", "tdc-oatr-business"));
		fieldNames.put("name", ResManager.loadKDString("计划名称", "ReviewPlanOpExcelExportService_1", "tdc-oatr-business"));
		fieldNames.put("activitynum", ResManager.loadKDString("引用活动数", "ReviewPlanOpExcelExportService_2", "tdc-oatr-business"));
		fieldNames.put("planstatus", ResManager.loadKDString("计划状态", "ReviewPlanOpExcelExportService_3", "tdc-oatr-business"));
		fieldNames.put("reviewyear", ResManager.loadKDString("盘点年度", "ReviewPlanOpExcelExportService_4", "tdc-oatr-business"));
		fieldNames.put("startdate", ResManager.loadKDString("开始日期", "ReviewPlanOpExcelExportService_5", "tdc-oatr-business"));
		fieldNames.put("enddate", ResManager.loadKDString("结束日期", "ReviewPlanOpExcelExportService_6", "tdc-oatr-business"));
		return fieldNames;
	}
}
