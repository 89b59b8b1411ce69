/*
 * Passes discovery notifications on to a replaceable listener, so that they arrive on the thread
 * of one shared static handler. Each callback calls the listener at once when it already runs on
 * the main thread. Otherwise it packs the discovery, the payload and the current listener into a
 * message, which the handler unpacks and dispatches. With no listener set, every notification is
 * dropped.
 */
package ch.sysatec.kart.comm.discovery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Wrapper for DiscoveryListener to be able to deliver notifications exclusively in the UI/main thread.
 */
public class UiThreadDiscoveryListenerWrapper implements DiscoveryListener {

    /**
     * Shared by all wrapper instances. The no-argument Handler constructor binds it to the looper
     * of the thread that first initializes this class, so handleMessage runs on that thread.
     */
    private static final Handler handler = new MessageHandler();
    private DiscoveryListener listener;

    public UiThreadDiscoveryListenerWrapper() {
        listener = null;
    }

    /**
     * Sets a new listener for notifications from the wrapped discovery.
     * Notifications already queued in the UIs message queue are still delivered to the previous listener.
     * @param listener new one to receive notifications from the wrapped discovery.
     */
    public void setListener(DiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void entityFoundIndication(Discovery discovery, DiscoveryEntity entity) {
        if (listener != null) {
            // Comparing against the main looper's thread decides the path. A caller already on the
            // main thread gets a synchronous call that finishes before this method returns.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                listener.entityFoundIndication(discovery, entity);
            } else {
                Message message = Message.obtain();
                // The listener is captured now, not at delivery, which is why setListener leaves
                // already queued messages with their old target.
                message.obj = new MessageContent(discovery, entity, listener);
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void errorIndication(Discovery discovery, String errorMessage) {
        if (listener != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                listener.errorIndication(discovery, errorMessage);
            } else {
                Message message = Message.obtain();
                message.obj = new MessageContent(discovery, errorMessage, listener);
                handler.sendMessage(message);
            }
        }
    }

    private static class MessageHandler extends android.os.Handler
    {
        @Override
        public void handleMessage(Message message) {
            MessageContent mc = (MessageContent)message.obj;
            // The type decides how subject is cast back: a DiscoveryEntity for found entities, a
            // String for errors.
            switch (mc.type) {
                case EntityFoundIndication:
                    // This null check is never hit, because a message is only built when a
                    // listener was set.
                    if (mc.listener != null) {
                        mc.listener.entityFoundIndication(mc.discovery, (DiscoveryEntity) mc.subject);
                    }
                    break;
                case ErrorIndication:
                    if (mc.listener != null) {
                        mc.listener.errorIndication(mc.discovery, (String) mc.subject);
                    }
                    break;
            }
        }
    }

    private enum MessageType {
        EntityFoundIndication,
        ErrorIndication
    }

    /**
     * An immutable snapshot of one notification. Subject holds either the entity or the error
     * text, as chosen by the constructor that was called.
     */
    private class MessageContent {

        public final MessageType type;
        public final Object subject;
        public final Discovery discovery;
        public final DiscoveryListener listener;

        public MessageContent(Discovery discovery, DiscoveryEntity entity, DiscoveryListener listener) {
            this.type = MessageType.EntityFoundIndication;
            this.subject = entity;
            this.discovery = discovery;
            this.listener = listener;
        }

        public MessageContent(Discovery discovery, String errorMessage, DiscoveryListener listener) {
            this.type = MessageType.ErrorIndication;
            this.subject = errorMessage;
            this.discovery = discovery;
            this.listener = listener;
        }
    }
}
