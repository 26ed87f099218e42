// Stand-in for the weldabex framework's service result: a status code and a message.
package com.weldabex.framework.service;

public class ServiceResult {
    private final int status;
    private final String message;

    public ServiceResult(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
