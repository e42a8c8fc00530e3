// Stand-in for the host platform's button control (kd.bos); not the platform's code.
package kd.bos.form.control;

public class Button extends Control {
}
