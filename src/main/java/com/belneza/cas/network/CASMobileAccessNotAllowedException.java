/*
 * Reports that mobile Communicator access was refused or could not be checked; the failure
 * constructors prefix a fixed validation-failure text, and the cause form uses the cause's
 * toString when the cause has no message.
 */
package com.belneza.cas.network;

public class CASMobileAccessNotAllowedException extends CASException
{
    public static final String DEFAULT_MESSAGE = "User not enabled for mobile Communicator access.";

    /**
     * False only for the no-argument refusal; both failure constructors set it to true.
     */
    boolean unexpected = false;

    public CASMobileAccessNotAllowedException()
    {
        super(DEFAULT_MESSAGE);
    }

    public CASMobileAccessNotAllowedException(Throwable cause)
    {
        super("Failed to validate mobile Communicator access. " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()),
                cause);
        unexpected = true;
    }

    public CASMobileAccessNotAllowedException(String message)
    {
        super("Failed to validate mobile Communicator access. " + message);
        unexpected = true;
    }

    public boolean isUnexpected()
    {
        return unexpected;
    }
}
