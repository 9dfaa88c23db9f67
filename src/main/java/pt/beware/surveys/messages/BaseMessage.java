package pt.beware.surveys.messages;

/**
 * Common type of the library's EventBus messages, so one onEvent(BaseMessage) can receive them
 * all; success tells whether the work the message reports went through.
 */
public class BaseMessage {

    /**
     * False unless set, so a message built with the no-argument constructor reports failure.
     */
    private boolean success;

    public BaseMessage() {
    }

    public BaseMessage(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
