/*
 * Unchecked exception carrying no message or fields beyond its serial version.
 */
package com.belneza.connect.abc;

public class AbcTicketNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
