// Stand-in for the talent-development cloud's batch-confirm form service base, for running here.
package kd.tdc.tdcs.bussiness.formservice.batchconfirm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class BatchConfirmBaseFormService {

    public boolean afterBatchOperation(FormOperate operate, OperationResult operationResult,
            AbstractFormPlugin formPlugin) {
        int allRowsSize = ((IListView) formPlugin.getView()).getSelectedRows().size();
        Set<Object> failPkValues = new HashSet<>();
        int failWithoutPk = 0;
        for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
            if (errorInfo.getPkValue() == null) {
                failWithoutPk++;
            } else {
                failPkValues.add(errorInfo.getPkValue());
            }
        }
        int failSize = failPkValues.size() + failWithoutPk;
        if (failSize > 0 && failSize < allRowsSize) {
            return handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin);
        }
        return false;
    }

    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
            int allRowsSize, int failSize, AbstractFormPlugin formPlugin);
}
