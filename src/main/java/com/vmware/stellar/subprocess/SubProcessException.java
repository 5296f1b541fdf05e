package com.vmware.stellar.subprocess;

/**
 * Thrown when a script function can't be run, fails or runs past its time-out.
 */
public class SubProcessException extends Exception {

    private static final long serialVersionUID = 1L;

    public SubProcessException(String message) {
        super(message);
    }
}
