// Stand-in for the Play in-app billing client (not served): the result of one billing call,
// a Play response code with its message.
package com.alrivia.launcher.util.billing;

public class BillingConnection {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    private final int response;
    private final String message;

    public BillingConnection(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingConnection: " + message;
    }
}
