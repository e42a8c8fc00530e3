// Stand-in for the host platform's progress bar control (kd.bos); not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** While started, each tick of the page asks the listeners for the progress. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        view.log("progress", "control", key, "state", "start");
    }

    public void stop() {
        started = false;
        view.log("progress", "control", key, "state", "stop");
    }

    public void setPercent(int percent) {
        view.log("progress", "control", key, "percent", percent);
    }

    /** One poll of the page; nothing happens unless the bar is started. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        view.log("progress", "control", key, "percent", event.getProgress());
    }
}
