// Stand-in for the host platform's form control (kd.bos); not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.host.View;

public class Control {
    protected String key;
    protected View view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    /** Called by the host when it builds the page's controls. */
    public void init(String key, View view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks this control. */
    public void click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }
}
