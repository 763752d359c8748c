/*
 * Holds an immutable error message and code for the SDK's callbacks.
 */
package cc.selvozo.linkactive.referral;

/**
 * An error handed to the app's callbacks: a message and a code. Network failures carry
 * NetworkRequester's codes or the HTTP status.
 */
public class LMError {
    private final String message;
    private final int errorCode;

    public LMError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Example: message "x" with code -1113 prints "x (-1113)".
        return message + " (" + errorCode + ")";
    }
}
