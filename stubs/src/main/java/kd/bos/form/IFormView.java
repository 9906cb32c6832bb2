// Stand-in for the host platform's form view, for running here.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    Control getControl(String key);

    IPageCache getPageCache();
}
