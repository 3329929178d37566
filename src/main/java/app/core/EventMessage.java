/*
 * Carries an int code with optional text, tag and payload between components over the default
 * EventBus. Static helpers post a message and register or unregister receivers.
 */
package app.core;

import org.greenrobot.eventbus.EventBus;

public class EventMessage {

    public int code;
    public String message;
    public String tag;
    public Object payload;

    public EventMessage(int code , String message, String tag, Object payload) {
        this.code = code;
        this.message = message;
        this.tag = tag;
        this.payload = payload;
    }

    /**
     * Leaves tag null, unlike the code-only constructor, which sets it to an empty string.
     */
    public EventMessage(int code , String message, Object payload) {
        this.code = code;
        this.message = message;
        this.payload = payload;
    }

    public EventMessage(int code) {
        this.code = code;
        this.message = "";
        this.tag = "";
        this.payload = null;
    }

    public static void post(EventMessage message){
        EventBus.getDefault().post(message);
    }

    /**
     * EventBus throws if a subscriber registers twice, so registration is skipped when already
     * done.
     */
    public static void register(Object receiver){
        if(!EventBus.getDefault().isRegistered(receiver))
            EventBus.getDefault().register(receiver);
    }

    public static void unregister(Object receiver){
        if(EventBus.getDefault().isRegistered(receiver)) EventBus.getDefault().unregister(receiver);
    }
}
