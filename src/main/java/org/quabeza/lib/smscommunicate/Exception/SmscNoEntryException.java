/*
 * Unchecked exception for a missing entry; being an SmscException subclass, a handler for the base
 * type also catches it.
 */
package org.quabeza.lib.smscommunicate.Exception;

public class SmscNoEntryException extends SmscException {
    private static final long serialVersionUID = -5634841398945138756L;

    public SmscNoEntryException(String error)
    {
        super(error);
    }

    /**
     * Leaves the message null.
     */
    public SmscNoEntryException()
    {
        super();
    }

    public SmscNoEntryException(String error, Throwable throwable)
    {
        super(error, throwable);
    }
}
