/*
 * Holds the fields of one submission reply, filled one by one through setters while the reply is
 * read; only result has a getter.
 */
package pt.beware.surveys.misc;

/**
 * The server's XML reply to a submission, as ResponseParser reads it.
 */
public class ResponseMessage {

    private boolean result;
    private boolean restart;
    private int errorCode;
    /**
     * Starts empty rather than null, so a reply with no error text still leaves a non-null value.
     */
    private String errorMessage = "";

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setRestart(boolean restart) {
        this.restart = restart;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
