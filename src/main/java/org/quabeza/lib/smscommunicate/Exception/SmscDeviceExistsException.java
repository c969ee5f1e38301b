/*
 * Unchecked exception for a device that already exists; each constructor only forwards its message
 * and cause to SmscException.
 */
package org.quabeza.lib.smscommunicate.Exception;

public class SmscDeviceExistsException extends SmscException {
    private static final long serialVersionUID = -5634841398945138756L;

    public SmscDeviceExistsException(String error)
    {
        super(error);
    }

    public SmscDeviceExistsException()
    {
        super();
    }

    /**
     * Keeps the underlying throwable as the cause so its stack trace is preserved.
     */
    public SmscDeviceExistsException(String error, Throwable throwable)
    {
        super(error, throwable);
    }
}
