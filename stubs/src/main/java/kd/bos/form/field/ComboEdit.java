// Stand-in for the host platform's combo field editor (kd.bos); not the platform's code.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setMustInput(boolean mustInput) {
        view.log("mustInput", "control", key, "value", mustInput);
    }
}
