/*
 * CASException subtype that LoginCAS throws when login needs silent reprovisioning.
 */
package com.belneza.cas.network;

public class CASNeedSilentProvisionException extends CASException
{
	private static final long serialVersionUID = 3523529954797248859L;

	public CASNeedSilentProvisionException(String string)
	{
		super(string);
	}
}
