package io.caldelia.Model;

/**
 * Posted on the EventBus; subscribers switch on eventType.
 */
public class MessageEvent {

    public MessageEventType eventType;

    public MessageEvent(MessageEventType eventType) {
        this.eventType = eventType;
    }
}
