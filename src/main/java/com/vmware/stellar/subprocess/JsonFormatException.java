package com.vmware.stellar.subprocess;

/**
 * Thrown when a script's output is not in the JSON form that the plugin posts.
 */
public class JsonFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public JsonFormatException(String message) {
        super(message);
    }
}
