/*
 * Adds nothing to StringToObjectHash; it names the success payload that ICASResponseListener
 * receives.
 */
package com.belneza.cas.network;

public class CASResult extends StringToObjectHash
{
}
