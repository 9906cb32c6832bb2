// Stand-in for the host platform's form view, for running here: it keeps what is shown for reading.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, String> cache = new HashMap<>();

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }
    };

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<String> errorNotifications = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records the parameter for getShownForms, whereas the platform view opens the form.
        shownForms.add(parameter);
    }

    @Override
    public void showErrorNotification(String message) {
        // Only stores the message for getErrorNotifications, whereas the platform view shows it to
        // the user.
        errorNotifications.add(message);
    }

    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, Label::new);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }
}
