// Stand-in for the host platform's list view, for running here: a bill list with its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

public class ListView extends FormView implements IListView {

    private final String billFormId;

    private final ListSelectedRowCollection selectedRows;

    public ListView(String billFormId, ListSelectedRowCollection selectedRows) {
        super(new FormShowParameter());
        this.billFormId = billFormId;
        this.selectedRows = selectedRows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }
}
