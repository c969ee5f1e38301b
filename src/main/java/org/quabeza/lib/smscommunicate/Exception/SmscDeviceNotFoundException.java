/*
 * Unchecked exception for a device that was not found; a handler for SmscException also catches
 * it.
 */
package org.quabeza.lib.smscommunicate.Exception;

public class SmscDeviceNotFoundException extends SmscException {
    private static final long serialVersionUID = -6338217764745822589L;

    public SmscDeviceNotFoundException(String error)
    {
        super(error);
    }

    public SmscDeviceNotFoundException()
    {
        super();
    }

    /**
     * Chains the given cause, which getCause() returns.
     */
    public SmscDeviceNotFoundException(String error, Throwable throwable)
    {
        super(error, throwable);
    }
}
