/*
 * Carries only the BaseMessage success flag; both constructors just call the superclass.
 */
package pt.beware.surveys.messages;

public class SMUpdateList extends BaseMessage {

    public SMUpdateList() {
        super();
    }

    public SMUpdateList(boolean success) {
        super(success);
    }
}
