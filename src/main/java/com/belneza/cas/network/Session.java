/*
 * Holds one user's CAS connection state (server address, credentials, session id, user DN and an
 * optional ABC ticket) and serializes network commands so that only one is active at a time.
 * Commands call waitToStartCommand before running and activeCommandCompleted afterwards; in
 * between, request code calls throwIfCommandAborting to turn an abort of the active command into
 * InterruptedException. cleanSessionParams drops the credentials while keeping the server address.
 */
package com.belneza.cas.network;

import android.text.TextUtils;
import android.util.Base64;

import com.belneza.cas.network.command.NetworkCommand;
import com.belneza.connect.abc.AbcTicket;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class Session
{

    public String userName = "";
    public String userNameShort = "";
    public String password = "";
    public String browserIP;
    public String serverName = "";
    public String serverPort = "";
    public String cas_port = "";
    /**
     * These four start as null, and cleanSessionParams returns them to null, unlike the
     * empty-string fields above.
     */
    public String auth_token = null;
    public String sessionId = null;
    public String userDn = null;

    public String userRole;

    public String logonIP;

    private final Object activeCommandLock = new Object();
    /**
     * volatile so that hasActiveCommand and isActiveCommandAborting can read it without taking
     * activeCommandLock; all writes happen under the lock.
     */
    private volatile NetworkCommand activeCommand; //TODO be careful setting this in future.

    /**
     * Base URI for every request, set by setHomeServer or setUri; null when unset.
     */
    private String httpUri = null;
    // null when ABC is disabled
    private String abc_ticket = null;

    /**
     * ABC mode is simply whether a ticket is held, so clearing the ticket switches login back to
     * the token path.
     */
    public boolean isABCEnabled(){
        return abc_ticket!=null;
    }
    /**
     * A missing ticket counts as needing renewal; otherwise AbcTicket decides.
     */
    public boolean isABCTicketNeedRenewal(){
        if(abc_ticket==null){
            return true;
        }
       AbcTicket ticket = new AbcTicket(abc_ticket);
        if(ticket.needsRenewal()){
            return true;
        }
        return false;
    }

    public String abcTicketBase64Encoding() {
        String ticket = abc_ticket;
        if (ticket == null) {
            return null;
        } else {
            // NO_WRAP leaves out line breaks, so the encoded ticket is one unbroken string.
            return Base64.encodeToString(ticket.getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);
        }
    }
    public void setAbcTicket(String ticket){
        this.abc_ticket=ticket;
    }
    public String abcTicket() {
        return abc_ticket;
    }


    /**
     * A null or empty home clears httpUri; otherwise cas_port is read now, not later, so it must
     * already be set, and an empty cas_port yields a URI ending in a bare colon.
     */
    public void setHomeServer(String home) {
       
        if (TextUtils.isEmpty(home)) {
            httpUri = null;
        }
        else {
            httpUri = "http://" + home + ":" + cas_port;
        }
    }

    /**
     * Sets the base URI as given, with no validation.
     */
    public void setUri(String uri)
    {
        this.httpUri = uri;
    }

    public String getHttpUri() {
        return httpUri;
    }

    /**
     * Returns null when no URI is set and when it cannot be parsed; getHost itself returns null
     * for a URI without a host part.
     */
    public String getServer()
    {
        if (httpUri == null) {
            return null;
        }

        String server = null;
        try {
            URI uri = new URI(httpUri);
            server = uri.getHost();
        }
        catch(URISyntaxException ex) {
            // Malformed URI: no server.
        }
        return server;
    }

    /**
     * Leaves httpUri, the user names and the password untouched.
     */
    public void cleanSessionParams()
    {
        auth_token = null;
        sessionId = null;
        userDn = null;
        abc_ticket = null;
    }

    public boolean hasActiveCommand()
    {
        return activeCommand != null;
    }

    /**
     * Blocks until no other command is active, then claims the slot; calling again with the
     * command that already holds it returns at once. The loop re-checks after every wake-up
     * because notifyAll wakes all waiters and only one of them can claim the slot.
     */
    public void waitToStartCommand(ILogger logger, NetworkCommand command) throws InterruptedException
    {
        while (true) {
            synchronized (activeCommandLock) {
                if (activeCommand == null || activeCommand == command) {
                    logger.t("Session.waitToStartCommand()", "Setting active command.");
                    activeCommand = command;
                    break;
                }
                logger.t("Session.waitToStartCommand()", "Waiting for another command to complete.");
                // wait releases activeCommandLock while blocked, which lets activeCommandCompleted
                // acquire it.
                activeCommandLock.wait();
            }
        }
    }

    /**
     * Clears the slot whichever command holds it; a caller that skips this after
     * waitToStartCommand leaves every later waitToStartCommand blocked.
     */
    public void activeCommandCompleted(ILogger logger)
    {
        synchronized (activeCommandLock) {
            logger.d("Session.activeCommandCompleted()", "Notifying waiting threads.");
            activeCommand = null;
            activeCommandLock.notifyAll();
        }
    }

    public boolean isActiveCommandAborting()
    {
        // Reads the volatile field once, so a concurrent completion cannot null it between the
        // check and the call.
        NetworkCommand command = activeCommand;
        if (command != null) {
            return command.isAborting();
        }
        return false;
    }

    /**
     * An abort is reported as InterruptedException, which the request classes let propagate
     * unchanged.
     */
    public void throwIfCommandAborting() throws InterruptedException
    {
        if (isActiveCommandAborting()) {
            throw new InterruptedException();
        }
    }
}
