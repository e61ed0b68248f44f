/*
 * Raised when CAS rejects a login's credentials; the protected constructor lets subclasses supply
 * their own message.
 */
package com.belneza.cas.network;

public class InvalidCASCredentialsException extends CASException
{
    public InvalidCASCredentialsException()
    {
        super("BelneZa Communicator login failed: invalid username/password.");
    }

    protected InvalidCASCredentialsException(String message)
    {
        super(message);
    }
}
