// Stand-in for the host platform's attachment panel (kd.bos); not the platform's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The files the user uploaded: name and temporary file url each. */
public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void setAttachmentData(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }
}
