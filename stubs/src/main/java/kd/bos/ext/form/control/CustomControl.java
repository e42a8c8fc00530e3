// Stand-in for the host platform's custom (front-end) control (kd.bos); not the platform's code.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        view.log("customData", "control", key, "data", data);
    }
}
