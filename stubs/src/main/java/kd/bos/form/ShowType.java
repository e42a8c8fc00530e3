// Stand-in for the host platform's show types (kd.bos); not the platform's code.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
