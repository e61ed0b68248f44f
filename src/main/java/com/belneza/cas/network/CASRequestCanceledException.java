package com.belneza.cas.network;

/**
 * Exception thrown when a request is canceled before it completes successfully or with an error.
 */
@SuppressWarnings("serial")
public class CASRequestCanceledException extends CASException
{
    public CASRequestCanceledException()
    {
        super("Operation canceled.");
    }
}
