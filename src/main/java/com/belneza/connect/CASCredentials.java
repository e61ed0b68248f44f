/*
 * One-shot hand-off of a username and password between threads: one thread blocks in
 * waitForProducer until another calls notifyOK, notifyCancel or notifyError.
 */
package com.belneza.connect;

import java.io.Serializable;

public class CASCredentials implements Serializable {
    private static final long serialVersionUID = 4956795638151753486L;

    private boolean done = false;

    private boolean canceled = false;

    private String userName;

    private String password;

    private Exception error;

    public CASCredentials() {
    }

    public CASCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean getCanceled() {
        return this.canceled;
    }

    /**
     * Loops on done to survive spurious wakeups. A stored error is thrown before the cancel flag
     * is checked, and true means credentials were supplied.
     */
    public synchronized boolean waitForProducer()
            throws InterruptedException, Exception {
        while (!done) {
            wait();
        }

        if (error != null) {
            throw error;
        }
        return !canceled;
    }

    public synchronized void notifyOK(String userName, String password) {
        this.canceled = false;
        this.userName = userName;
        this.password = password;
        // done is never reset, so after the first notify every later wait returns at once.
        done = true;
        notifyAll();
    }

    public synchronized void notifyCancel() {
        this.canceled = true;
        done = true;
        notifyAll();
    }

    public synchronized void notifyError(Exception e) {
        this.error = e;
        done = true;
        notifyAll();
    }
}
