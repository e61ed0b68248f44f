/*
 * Four logging methods, each taking an origin label and a message text.
 */
package com.belneza.cas.network;

public interface ILogger
{
    void d(String origin, String message);

    void e(String origin, String message);

    void t(String origin, String message);

    void w(String origin, String message);
}
