/*
 * Root unchecked exception of the library; because it extends RuntimeException, callers need not
 * declare or catch it.
 */
package org.quabeza.lib.smscommunicate.Exception;

public class SmscException extends RuntimeException {
    private static final long serialVersionUID = -1581569061343365447L;

    public SmscException(String error)
    {
        super(error);
    }

    public SmscException()
    {
        super();
    }

    /**
     * Stores the cause for getCause().
     */
    public SmscException(String error, Throwable throwable)
    {
        super(error, throwable);
    }
}
