package io.dcloud.uniplugin.chat.bean;

/**
 * What EventBus carries between the services and the screens: an action name and its data.
 */
public class Event {
    private final String action;
    private final Object data;

    public Event(String action) {
        this(action, null);
    }

    /**
     * data may be null, so receivers match the action first and only then cast data to the type
     * that action carries.
     */
    public Event(String action, Object data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
