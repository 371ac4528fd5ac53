package se.mimerel.cloudqr.services;

/**
 * An error from a service call: the message to show and the HTTP status code, or 0 when the
 * failure did not come from an HTTP answer.
 */
public class CarehoodError extends Exception {

    private final int statusCode;

    public CarehoodError(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
