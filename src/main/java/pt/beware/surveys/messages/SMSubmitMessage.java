/*
 * Carries only the BaseMessage success flag; both constructors just call the superclass.
 */
package pt.beware.surveys.messages;

public class SMSubmitMessage extends BaseMessage {


    public SMSubmitMessage() {
        super();
    }

    public SMSubmitMessage(boolean success) {
        super(success);
    }
}
