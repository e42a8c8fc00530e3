/*
 * Holds a V2 message request: a message type, a message id and a payload of any shape. It is
 * Serializable, so it can be passed through Java serialization.
 */
package kd.imc.rim.common.model.openapi;

import java.io.Serializable;

/**
 * Body of the V2 message API.
 */
public class MessageApiV2Request implements Serializable {
    private static final long serialVersionUID = 1L;
    private String messageType;
    private String messageId;
    private Object data;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
