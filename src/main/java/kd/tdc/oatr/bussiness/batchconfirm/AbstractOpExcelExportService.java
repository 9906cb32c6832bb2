/*
 * Builds the sheet for a batch-operation confirmation export: one column per field from the
 * subclass, then a failure-reason column. Both createExcelHeadDataByOp and createExcelExportData
 * walk getFieldNames in its iteration order, so head keys and row keys line up column for column.
 * The heading of the last column depends on the operation key. Each row's failure text is looked
 * up by the data object's primary key in the operation result.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * 批量操作二次确认导出服务基类：导出所选数据的字段及其操作失败原因
 */
public abstract class AbstractOpExcelExportService {

	/**
	 * 失败原因列
	 */
	protected static final String ERROR_MSG = "errormsg";

	/**
	 * 导出字段及其列名，按列顺序
	 */
	protected abstract Map<String, String> getFieldNames();

	/**
	 * 创建导出模板：各字段列及失败原因列
	 *
	 * @param opKey 操作标识
	 */
	protected List<HRExportHeadObject> createExcelHeadDataByOp(String opKey) {
		List<HRExportHeadObject> headDataList = new ArrayList<>();
		// The column order is the iteration order of the subclass map, which is why subclasses
		// return a LinkedHashMap.
		getFieldNames().forEach((fieldKey, fieldName) -> headDataList.add(new HRExportHeadObject(fieldKey, fieldName)));
		// The failure-reason column is always appended last, after every field column.
		headDataList.add(new HRExportHeadObject(ERROR_MSG, getErrorMsgName(opKey)));
		return headDataList;
	}

	/**
	 * 创建导出数据：每条数据一行，未失败的失败原因为空
	 *
	 * @param operationResult 操作结果
	 * @param dataArr 选中数据
	 */
	public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] dataArr) {
		// Errors without a primary key are dropped. Messages sharing a key are joined with a
		// full-width semicolon, so two errors "A" and "B" on pk 5 give "A；B" under key "5". String
		// keys let a Long pk match String.valueOf(data.getPkValue()) below.
		Map<String, String> errorMsgMap = operationResult.getAllErrorInfo().stream()
				.filter(errorInfo -> errorInfo.getPkValue() != null)
				.collect(Collectors.groupingBy(errorInfo -> String.valueOf(errorInfo.getPkValue()), LinkedHashMap::new,
						Collectors.mapping(OperateErrorInfo::getMessage, Collectors.joining("；"))));
		// Dates are written at day precision and the time of day is dropped.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		List<Map<String, Object>> exportDataList = new ArrayList<>(dataArr.length);
		for (DynamicObject data : dataArr) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String fieldKey : getFieldNames().keySet()) {
				Object value = data.get(fieldKey);
				// A referenced object is exported by its name property and a date by the format
				// above. Any other value passes through unchanged, and a null becomes an empty
				// cell.
				if (value instanceof DynamicObject) {
					value = ((DynamicObject) value).getString("name");
				} else if (value instanceof Date) {
					value = dateFormat.format((Date) value);
				}
				row.put(fieldKey, value == null ? "" : value);
			}
			// Rows whose data had no error get an empty failure reason.
			row.put(ERROR_MSG, errorMsgMap.getOrDefault(String.valueOf(data.getPkValue()), ""));
			exportDataList.add(row);
		}
		return exportDataList;
	}

	/**
	 * 失败原因列名，随操作而定
	 */
	private static String getErrorMsgName(String opKey) {
		// A switch on a null opKey throws NullPointerException. Any key other than start, stop or
		// end gets the generic heading.
		switch (opKey) {
			case "start":
				return ResManager.loadKDString("不可启动原因", "AbstractOpExcelExportService_0", "tdc-oatr-business");
			case "stop":
				return ResManager.loadKDString("不可终止原因", "AbstractOpExcelExportService_1", "tdc-oatr-business");
			case "end":
				return ResManager.loadKDString("不可完成原因", "AbstractOpExcelExportService_2", "tdc-oatr-business");
			default:
				return ResManager.loadKDString("失败原因", "AbstractOpExcelExportService_3", "tdc-oatr-business");
		}
	}
}
