// Stand-in for the host platform's label control (kd.bos); not the platform's code.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        view.log("text", "control", key, "text", text);
    }
}
