/*
 * Carries only the BaseMessage success flag; both constructors just call the superclass.
 */
package pt.beware.surveys.messages;

public class SubmitMessage extends BaseMessage {


    public SubmitMessage() {
        super();
    }

    public SubmitMessage(boolean success) {
        super(success);
    }
}
