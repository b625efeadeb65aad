package consent;

/**
 * Why consent information or a consent form could not be obtained.
 */
public class ConsentFormError {
    /**
     * A form was asked for although none is available.
     */
    public static final int INVALID_OPERATION = 3;

    /**
     * Compared with constants such as INVALID_OPERATION; the message is free text.
     */
    private final int code;
    private final String message;

    public ConsentFormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
