// Stand-in for the host platform's message box types (kd.bos); not the platform's code.
package kd.bos.form;

public enum MessageTypes {
    Default
}
