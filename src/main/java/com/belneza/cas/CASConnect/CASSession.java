/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.belneza.cas.CASConnect;

public class CASSession {
}
