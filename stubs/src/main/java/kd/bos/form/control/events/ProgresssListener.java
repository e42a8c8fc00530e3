// Stand-in for the host platform's progress listener (kd.bos; the name is spelled so there); not the platform's code.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
