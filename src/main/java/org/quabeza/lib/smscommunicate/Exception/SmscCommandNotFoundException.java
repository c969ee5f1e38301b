/*
 * Unchecked exception for a command that was not found; as a subclass of SmscException, a handler
 * for the base type also catches it.
 */
package org.quabeza.lib.smscommunicate.Exception;

public class SmscCommandNotFoundException extends SmscException {
    private static final long serialVersionUID = -6338217764745822589L;

    public SmscCommandNotFoundException(String error)
    {
        super(error);
    }

    public SmscCommandNotFoundException()
    {
        super();
    }

    public SmscCommandNotFoundException(String error, Throwable throwable)
    {
        super(error, throwable);
    }
}
