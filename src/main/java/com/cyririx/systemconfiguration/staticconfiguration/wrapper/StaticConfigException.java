/*
 * Exception raised by the Vault configuration wrappers. It stores the underlying exception in its
 * own field instead of passing it as a cause, and prints both stack traces when asked.
 */
package com.cyririx.systemconfiguration.staticconfiguration.wrapper;

import com.bettercloud.vault.VaultException;
import com.cyririx.exceptions.AppException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StaticConfigException extends AppException {
    private final Exception exception;


    public StaticConfigException(Exception e) {
        super("Issue occurred connecting with Vault");
        this.exception = e;
    }

    /**
     * Builds a VaultException from the given message and code to act as the wrapped exception. The
     * given message does not become this exception's message, which stays the same fixed text as
     * the other constructor.
     */
    public StaticConfigException(String message, int code) {
        super("Issue occurred connecting with Vault");
        this.exception = new VaultException(message, code);
    }

    /**
     * Prints this exception's trace first, then logs a separator line, then prints the wrapped
     * exception's trace.
     */
    @Override
    public void printStackTrace() {
        super.printStackTrace();
        log.error("The wrapped Exception stack trace");
        exception.printStackTrace();
    }

}
