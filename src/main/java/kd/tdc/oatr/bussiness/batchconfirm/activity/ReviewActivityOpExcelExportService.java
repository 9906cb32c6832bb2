/*
 * Supplies the export columns for review activities: seven activity fields in fixed order, to
 * which the base class appends the failure-reason column.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.oatr.bussiness.batchconfirm.AbstractOpExcelExportService;

/**
 * description: 盘点活动批量操作二次确认导出服务
 */
public class ReviewActivityOpExcelExportService extends AbstractOpExcelExportService {

    /**
     * 创建导出模板
     *
     * @param opKey 操作标识
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey) {
        // The head comes from the base class, so it has the same columns, in the same order, as
        // the rows built by createExcelExportData.
        return createExcelHeadDataByOp(opKey);
    }

    @Override
    protected Map<String, String> getFieldNames() {
        // Insertion order here is the column order for head and rows alike. Each key must name a
        // field on the exported activities. If createorg is read as a referenced object, the base
        // exports its name, and the two dates come out as yyyy-MM-dd when read as Date values.
        Map<String, String> fieldNames = new LinkedHashMap<>();
        fieldNames.put("number", ResManager.loadKDString("活动编码", "ReviewActivityOpExcelExportService_0", "tdc-oatr-business"));
        fieldNames.put("name", ResManager.loadKDString("活动名称", "ReviewActivityOpExcelExportService_1", "tdc-oatr-business"));
        fieldNames.put("createorg", ResManager.loadKDString("创建组织", "ReviewActivityOpExcelExportService_2", "tdc-oatr-business"));
        fieldNames.put("reviewtype", ResManager.loadKDString("盘点类型", "ReviewActivityOpExcelExportService_3", "tdc-oatr-business"));
        fieldNames.put("activitystatus", ResManager.loadKDString("活动状态", "ReviewActivityOpExcelExportService_4", "tdc-oatr-business"));
        fieldNames.put("startdate", ResManager.loadKDString("开始日期", "ReviewActivityOpExcelExportService_5", "tdc-oatr-business"));
        fieldNames.put("enddate", ResManager.loadKDString("结束日期", "ReviewActivityOpExcelExportService_6", "tdc-oatr-business"));
        return fieldNames;
    }
}
