/*
 * Relays protocol notifications (register values, state changes and errors) to a replaceable
 * ProtocolListener on the thread of one shared static handler. Each of the three callbacks does
 * nothing without a listener and calls it directly when already on the main thread. Otherwise it
 * wraps its arguments, together with the listener of that moment, in a message whose handler casts
 * the payload back and calls the matching method. KartV1Protocol.initialize creates one wrapper
 * and sets the application listener on it, and dispose sets it to null, so no further
 * notifications go out.
 */
package ch.sysatec.kart.comm.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ch.sysatec.kart.KartStatusRegister;

/**
 * Wrapper class for ProtocolListener to deliver notifications exclusively in the UI thread.
 */
public class UiThreadProtocolListenerWrapper implements ProtocolListener {

    /**
     * Shared by every instance. The no-argument Handler constructor ties it to the looper of the
     * thread that initializes this class, and handleMessage runs there.
     */
    private static final Handler handler = new MessageHandler();
    private ProtocolListener listener;


    /**
     * Be aware, that notifications already queued in the UIs message queue will still be sent to the old listener.
     * Only new notifications go to this new one.
     */
    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }

    /** Implementation of ProtocolListener interface to receive notifications from the wrapped protocol implementation. */

    @Override
    public void registerValueIndication(Protocol protocol, KartStatusRegister register, int registerValue) {
        if (listener != null) {
            // Same-thread calls skip the queue, so they reach the listener before this method
            // returns, possibly ahead of messages still queued from other threads.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                listener.registerValueIndication(protocol, register, registerValue);
            } else {
                Message message = Message.obtain();
                // The int value is boxed into subject as an Integer, and the register travels in
                // its own field. For example, a value of 300 for a register is unboxed back to 300
                // in handleMessage.
                message.obj = new MessageContent(protocol, register, registerValue, listener);
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void stateChangeIndication(Protocol protocol, ProtocolState newState) {
        if (listener != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                listener.stateChangeIndication(protocol, newState);
            } else {
                Message message = Message.obtain();
                // The new state is captured with the current listener, so a later setListener does
                // not redirect this notification.
                message.obj = new MessageContent(protocol, newState, listener);
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void errorIndication(Protocol protocol, String errorMessage) {
        if (listener != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                listener.errorIndication(protocol, errorMessage);
            } else {
                Message message = Message.obtain();
                message.obj = new MessageContent(protocol, errorMessage, listener);
                handler.sendMessage(message);
            }
        }
    }

    private static class MessageHandler extends android.os.Handler
    {
        @Override
        public void handleMessage(Message message) {

            MessageContent mc = (MessageContent)message.obj;

            // Each case casts subject to the type its constructor stored: Integer, ProtocolState
            // or String. A mismatched type would fail with a ClassCastException on the handler's
            // thread.
            switch (mc.type) {
                case RegisterValueIndication:
                    if (mc.listener != null) {
                        mc.listener.registerValueIndication(mc.protocol, mc.register, (Integer) mc.subject);
                    }
                    break;
                case StateChangeIndication:
                    if (mc.listener != null) {
                        mc.listener.stateChangeIndication(mc.protocol, (ProtocolState) mc.subject);
                    }
                    break;
                case ErrorIndication:
                    if (mc.listener != null) {
                        mc.listener.errorIndication(mc.protocol, (String) mc.subject);
                    }
                    break;
            }
        }
    }

    private enum MessageType {
        RegisterValueIndication,
        StateChangeIndication,
        ErrorIndication
    }

    /**
     * One queued notification. Its fields are final, so the snapshot cannot change between posting
     * and handling.
     */
    private class MessageContent {

        public final MessageType type;
        public final Object subject;
        public final KartStatusRegister register;
        public final Protocol protocol;
        public final ProtocolListener listener;

        public MessageContent(Protocol protocol, KartStatusRegister register, int value, ProtocolListener listener) {
            this.type = MessageType.RegisterValueIndication;
            this.register = register;
            this.subject = value;
            this.protocol = protocol;
            this.listener = listener;
        }

        /**
         * Register is final and must be assigned, so the state and error forms fill it with
         * SequenceStatus. handleMessage reads register only for RegisterValueIndication.
         */
        public MessageContent(Protocol protocol, ProtocolState newState, ProtocolListener listener) {
            this.type = MessageType.StateChangeIndication;
            this.register = KartStatusRegister.SequenceStatus;
            this.subject = newState;
            this.protocol = protocol;
            this.listener = listener;
        }

        public MessageContent(Protocol protocol, String errorMessage, ProtocolListener listener) {
            this.type = MessageType.ErrorIndication;
            this.register = KartStatusRegister.SequenceStatus;
            this.subject = errorMessage;
            this.protocol = protocol;
            this.listener = listener;
        }
    }
}
