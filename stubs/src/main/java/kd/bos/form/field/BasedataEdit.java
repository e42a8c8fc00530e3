// Stand-in for the host platform's basedata field editor (kd.bos); not the platform's code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the selection list (F7) of this field; the list's filters are recorded. */
    public void f7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this, parameter));
        }
        view.log("f7", "control", key, "filters", parameter.getListFilterParameter().getQFilters().stream()
                .map(f -> f.getProperty() + " " + f.getCP() + " " + f.getValue()).collect(Collectors.toList()));
    }
}
