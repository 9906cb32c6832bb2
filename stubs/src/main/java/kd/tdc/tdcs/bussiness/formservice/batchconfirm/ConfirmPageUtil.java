// Stand-in for the talent-development cloud's batch-confirm page builder, for running here.
package kd.tdc.tdcs.bussiness.formservice.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public class ConfirmPageUtil {

    @SafeVarargs
    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
            String noFitNumLbl, String noFitLbl, String finalLbl, String excelName,
            List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList,
            Map<String, Object>... extraParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tdcs_batchconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("allNumLbl", allNumLbl);
        parameter.setCustomParam("fitNumLbl", fitNumLbl);
        parameter.setCustomParam("fitLbl", fitLbl);
        parameter.setCustomParam("noFitNumLbl", noFitNumLbl);
        parameter.setCustomParam("noFitLbl", noFitLbl);
        parameter.setCustomParam("finalLbl", finalLbl);
        parameter.setCustomParam("excelName", excelName);
        parameter.setCustomParam("exportDataList", exportDataList);
        parameter.setCustomParam("headDataList", headDataList);
        for (Map<String, Object> extra : extraParams) {
            extra.forEach(parameter::setCustomParam);
        }
        return parameter;
    }
}
