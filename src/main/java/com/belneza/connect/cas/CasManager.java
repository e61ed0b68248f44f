package com.belneza.connect.cas;

import android.text.TextUtils;

import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASRequestCanceledException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.NormalizeCommand;
import com.belneza.cas.network.command.SetCHMCommand;
import com.belneza.cas.network.command.SetEACommand;
import com.belneza.cas.network.command.StatusCommand;
import com.belneza.cas.network.command.UIMAddBuddiesCommand;
import com.belneza.cas.network.command.UIMCreateBuddyContact;
import com.belneza.cas.network.command.UIMGetContactsCommand;
import com.belneza.cas.network.command.UIMGetGroupsCommand;
import com.belneza.cas.network.command.UIMRemoveBuddiesCommand;
import com.belneza.cas.network.command.UIMSetGroupMembersCommand;
import com.belneza.cas.network.command.UIMSubscribeCommand;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.PresenceUIMEngine;
import com.belneza.connect.RADialer;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.manager.VoicemailDataManager;
import com.belneza.connect.uim.UIMGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The CasManager is responsible for orchestrating the retrieval of CAS status
 * and execution of CAS commands.
 *
 */
public class CasManager {
    /** The maximum number of times the status will be retried */
    private static final int MAX_STATUS_RETRIES = 3;

    /** The shared instance of the CasManager */
    private static CasManager instance;

    /** The timestamp of the last successful status update */
    private Date lastSuccessfulUpdateTime;

    /** The number of times the status has been retried */
    private int statusRetryCount;

    /** The CAS Change Handling Mode status */
    private CasChmStatus lastChmStatus = new CasChmStatus();

    /** The CAS External Assign status */
    private CasEaStatus lastEaStatus;

    /** The CAS voicemail status */
    private CasVmStatus lastVmStatus;

    /** The status command that is currently executing */
    private StatusCommand executingStatusCommand;

    /** The set CHM command that is currently executing */
    private SetCHMCommand executingSetChmCommand;
    
    /** The UIM command that is currently executing */
    private UIMGetContactsCommand executingUIMGetContactsCommand;

    /**
     * This is replaced by each new get groups request; in this class only abortAll clears it.
     */
    private UIMGetGroupsCommand executingUIMGetGroupsCommand;

    private UIMSetGroupMembersCommand executingUIMSetGroupMembersCommand;

    private UIMCreateBuddyContact executingUIMCreateBuddyContact;
    
    private UIMRemoveBuddiesCommand executingUIMRemoveBuddiesCommand;
    
    private UIMAddBuddiesCommand executingUIMAddBuddiesCommand;
    
    private UIMSubscribeCommand executingUIMSubscribeCommand;

    /** The set EA command that is currently executing */
    private SetEACommand executingSetEaCommand;

    /** The mobile number used in external assignment */
    public String mobileNumber;

    /** The objects to notify of CAS events */
    private ArrayList<CasObserver> observers = new ArrayList<CasObserver>();

    /** The map of phone numbers to normalized phone number info pairs */
    private HashMap<String, Hashtable> cachedNormalizedNumbers = new HashMap<String, Hashtable>();

    /**
     * Prevents instantiation
     */
    private CasManager() {
    }

    /**
     * Get the shared instance of the CasManager
     *
     * @return The shared instance of the CasManager
     */
    public static CasManager getInstance() {
        // The instance is created on the first call.
        if (instance == null) {
            instance = new CasManager();
        }
        return instance;
    }

    /**
     * Registers an observer to be notified of CAS events.
     *
     * @param observer
     *            The object to be registered.
     * @return true if successful; otherwise false
     */
    public synchronized boolean registerObserver(CasObserver observer) {
        // Registering the same observer twice leaves the list unchanged and returns false.
        if (observers.contains(observer)) {
            return false;
        }
        observers.add(observer);
        return true;
    }

    /**
     * Unregisters an observer so that it no longer receives notification of CAS
     * events.
     *
     * @param observer
     *            The observer to be removed
     * @return true if successful; otherwise false
     */
    public synchronized boolean unregisterObserver(CasObserver observer) {
        // This returns false when the observer was not registered.
        return observers.remove(observer);
    }

    /**
     * Attempts to auto-detect the CAS username and password.
     */
    public void determineCredentials() {

        // A hidden CAS short-circuits before any interaction checks.
        if (configMgr.isCASNeedHidden()) {//cas is hidden, do not determine CAS credentials and return directly
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return;
        }

        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.determineCredentials(): Ignored, CAS interaction currently not permitted.\n");
            return;
        }

        // If the user already has a username set, we can leave well enough alone
        if (!TextUtils.isEmpty(configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_CAS_USR_NAME)))
        {
            AxLog.d("CasManager.determineCredentials(): Ignored, CAS username already set.\n");
            return;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.determineCredentials(): Failed. AndroidSessionHost not available.\n");
            return;
        }

        // If a previous guess attempt has been canceled, we can leave off
        if (host.casGuessingState.casCredentialsDialogCanceled)
        {
            AxLog.d("CasManager.determineCredentials(): Ignored, CAS login dialog was previously canceled by the user.\n");
            return;
        }

        // Only one determination attempt may run at a time
        if (host.casGuessingState.guessCASCredentialsInProgress)
        {
            AxLog.d("CasManager.determineCredentials(): Ignored, a CAS credentials determination attempt is already in progress.\n");
            return;
        }

        AxLog.d("CasManager.determineCredentials(): Attempting to determine CAS credentials.\n");

        // The flag is set before any work and cleared in finally, so an exception never leaves it
        // stuck.
        host.casGuessingState.guessCASCredentialsInProgress = true;
        try {
            // The active session is cleared first, so the guess starts without an existing
            // session.
            host.clearActiveSession();
            host.guessCredentials();
            AxLog.d("CasManager.determineCredentials(): Successfully completed.\n");
        }
        catch (CASRequestCanceledException e) {
            // Once this is set, later calls return early at the canceled check above; nothing in
            // this class clears it.
            host.casGuessingState.casCredentialsDialogCanceled = true;
            AxLog.i("CasManager.determineCredentials(): User canceled CAS login dialog.\n");
        }
        catch (CASException e) {
            AxLog.w("CasManager.determineCredentials(): Failed. e=%s\n", e);
            notifyCasError(null, e);
        }
        catch (Exception e) {
            AxLog.w("CasManager.determineCredentials(): Failed. e=%s\n", e);
            notifyCasError(null, e);
        }
        finally {
            host.casGuessingState.guessCASCredentialsInProgress = false;
        }
    }

    /**
     * Aborts all CAS commands currently running and notifies observers.
     * @param reason The reason the command was aborted
     */
    public void abortAll(String reason) {

        // Abort each command that is currently in progress, if any
        boolean callProcessCasError = false;
        boolean callProcessSetChmFailed = false;
        boolean callProcessSetEaFailed = false;
        // Which notifications to send is decided under the lock, and observers are called after it
        // is released. UIM commands are aborted without any notification.
        synchronized (this) {
            if (executingStatusCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting status command.\n");
                executingStatusCommand.abort();
                executingStatusCommand = null;
                // The field is cleared so a late response from the aborted command fails its
                // handler's identity check.
                callProcessCasError = true;
            }
            if (executingSetChmCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting set CHM command.\n");
                executingSetChmCommand.abort();
                executingSetChmCommand = null;
                callProcessSetChmFailed = true;
            }
            if (executingSetEaCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting set EA command.\n");
                executingSetEaCommand.abort();
                executingSetEaCommand = null;
                callProcessSetEaFailed = true;
            }
            
            //UIM
            if (executingUIMGetContactsCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting UIM Get Contacts command.\n");
                executingUIMGetContactsCommand.abort();
                executingUIMGetContactsCommand = null;
            }
            if(executingUIMGetGroupsCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting executingUIMGetGroupsCommand.\n");
                executingUIMGetGroupsCommand.abort();
                executingUIMGetGroupsCommand = null;
            }
            if(executingUIMSetGroupMembersCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting executingUIMSetGroupMembersCommand.\n");
                executingUIMSetGroupMembersCommand.abort();
                executingUIMSetGroupMembersCommand = null;
            }
            if(executingUIMCreateBuddyContact != null) {
                AxLog.d("CasManager.abortAll(): Aborting executingUIMCreateBuddyContact.\n");
                executingUIMCreateBuddyContact.abort();
                executingUIMCreateBuddyContact = null;
            }
            if(executingUIMRemoveBuddiesCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting executingUIMRemoveBuddiesCommand.\n");
                executingUIMRemoveBuddiesCommand.abort();
                executingUIMRemoveBuddiesCommand = null;
            }
            if(executingUIMAddBuddiesCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting executingUIMAddBuddiesCommand.\n");
                executingUIMAddBuddiesCommand.abort();
                executingUIMAddBuddiesCommand = null;
                }
            if(executingUIMSubscribeCommand != null) {
                AxLog.d("CasManager.abortAll(): Aborting executingUIMSubscribeCommand.\n");
                executingUIMSubscribeCommand.abort();
                executingUIMSubscribeCommand = null;
                }
        }

        // Update the state, now lost sync with the server
        onRegisterLost();

        // Clear the active session so that subsequent commands have to
        // authenticate again
        AndroidSessionHost casHost = AndroidSessionHost.getInstance();
        if (casHost != null)
        {
            try {
                // A failure to clear the session is only logged; the abort notifications below are
                // still sent.
                casHost.clearActiveSession();
            }
            catch (CASException e)
            {
                AxLog.d("CasManager.abortAll(): Failed to clear the active session.\n");
            }
        }

        // Notify the observers that their operations were aborted
        if (callProcessCasError) {
            // An error notification is sent only if a status command was aborted, with the reason
            // as message and no exception.
            notifyCasError(reason, null);
        }
        if (callProcessSetChmFailed) {
            notifySetChmFailed(reason, null);
        }
        if (callProcessSetEaFailed) {
            notifySetEaFailed(reason, null);
        }
    }

    private static interface ObserverVisitor {
        void visit(CasObserver observer);
    }

    /**
     * Notifies all observers of an event. The observers are notified
     * synchronously on the calling thread.
     *
     * @param observer
     *            The code to execute on the observer
     */
    private void visitObservers(ObserverVisitor observer) {

        // Get the list of observers
        ArrayList<CasObserver> observersCopy;
        synchronized (this) {
            // The list is copied under the lock and observers are called without it. Callbacks may
            // then register or unregister observers, and no callback runs while the manager lock
            // is held. Null entries are skipped.
            observersCopy = (ArrayList<CasObserver>)observers.clone();
        }

        // Iterate over the list and notify each observer
        for (CasObserver o : observersCopy) {
            if (o != null) {
                observer.visit(o);
            }
        }
    }

    /**
     * Notifies all observers of a fatal CAS error.
     *
     * @param exception
     *            The error that occurred, if any
     */
    private void notifyCasError(final String message, final Exception exception) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onCasError(message, exception);
            }
        });
    }

    /**
     * Notifies all observers that the CasManager successfully connected to
     * and successfully retrieved data from CAS.
     */
    private void notifyStatusCommandCompletedSuccessfully() {
        // The navigation bar is reloaded before observers are notified.
        updateBelneZaConfig(true);
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onStatusCommandCompletedSuccessfully();
            }
        });
    }

    private void updateBelneZaConfig(boolean isAllowMobileAccess) {
        // The reload happens only when an RADialer instance exists.
        RADialer radialer = RADialer.getInstance();
        if(radialer != null) {
            radialer.reloadBottomNavBar();
        }
    }

    /**
     * Notifies all observers that MCMAllowed of CAS status command
     * is false.
     */
    private void notifyMobileAccessNotAllowed() {
        updateBelneZaConfig(false);
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onMobileAccessNotAllowed();
            }
        });
    }

    /**
     * Notifies all observers that the server reported a change in the extension
     * only user state.
     *
     * @param newVal true if the user is an extension only user; otherwise false
     */
    private void notifyExtensionOnlyUserChanged(final boolean newVal) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onExtensionOnlyUserChanged(newVal);
            }
        });
    }

    /**
     * Notifies all observers that the server reported a change in the external
     * voicemail state.
     *
     * @param extVM
     *            true if the user has external voicemail; otherwise false
     */
    private void notifyExternalVmChanged(final boolean extVM) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onExternalVmChanged(extVM);
            }
        });
    }

    /**
     * Notifies all observers that the server reported a change in the number of
     * unheard voicemails.
     *
     * @param unheardVmCount
     *            The new number of unheard voicemails
     */
    private void notifyUnheardVoicemailsChanged(final int unheardVmCount) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onUnheardVoicemailsChanged(unheardVmCount);
            }
        });
    }

    /**
     * Notifies all observers that the server reported a change in the state of
     * the mailbox.
     *
     * @param newVal
     *            true if mailbox is online
     */
    private void notifyMailboxOnlineChanged(final boolean newVal) {
        // currently not in use
    }

    /**
     * Invoked when the user loses registration with the server (possibly
     * because we invalidated the user's session)
     */
    private void onRegisterLost() {
        // -1 is the mode observers receive when sync with the server is lost.
        lastChmStatus.setChmMode(-1);
        notifyChmChanged(-1);
    }

    /**
     * Notifies all observers that the server reported a change in the current
     * CHM mode.
     *
     * @param newVal The new CHM mode
     */
    private void notifyChmChanged(final int newVal) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onChmChanged(newVal);
            }
        });
    }

    /**
     * Notifies all observers that the server reported a change in whether
     * Change Handling Mode is enabled
     *
     * @param newVal
     *            The new Change Handling Mode enabled setting
     */
    private void notifyChmEnabledChanged(final boolean newVal) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onChmEnabledChanged(newVal);
            }
        });
    }

    /**
     * Notifies all observers that a call to setChm completed successfully
     *
     * @param newVal
     *            The new Change Handling Mode
     */
    private void notifySetChmCompletedSuccessfully(final int newVal) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onSetChmCompletedSuccessfully(newVal);
            }
        });
    }

    /**
     * Notifies all observers that a call to setChm failed
     *
     * @param exception
     *            The error that occurred, if any
     */
    private void notifySetChmFailed(final String message, final CASException exception) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onSetChmFailed(message, exception);
            }
        });
    }

    /**
     * Notifies all observers that the server reported a change in whether
     * External Assignment is allowed
     *
     * @param newVal
     *            The new External Assignment allowed setting
     */
    private void notifyAllowExternalAssignmentChanged(final boolean newVal) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onAllowExternalAssignmentChanged(newVal);
            }
        });
    }

    /**
     * Notifies all observers that the server reported a change in External
     * Assignment settings
     *
     * @param primaryNumber
     *            The new primary External Assignment number
     * @param useEa
     *            true if useExternalAssignment is set; otherwise false
     * @param eaValues
     *            The new list of External Assignment numbers.
     */
    private void notifyEaChanged(
            final String primaryNumber,
            final boolean useEa,
            final Vector eaValues) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onEaChanged(primaryNumber, useEa, eaValues);
            }
        });
    }

    /**
     * Notifies all observers that a call to setEa failed
     *
     * @param exception
     *            The error that occurred, if any
     */
    private void notifySetEaFailed(final String message, final CASException exception) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onSetEaFailed(message, exception);
            }
        });
    }

    /**
     * Notifies all observers that a call to setEa completed successfully
     *
     * @param primaryNumber
     *            The primary number
     * @param useEa
     *            true if external assignment is used; otherwise false
     * @param eaValues
     *            The list of External Assignment numbers
     */
    private void notifySetEaCompletedSuccessfully(
            final String primaryNumber,
            final boolean useEa,
            final Vector eaValues) {
        visitObservers(new ObserverVisitor() {
            @Override
            public void visit(CasObserver observer) {
                observer.onSetEaCompletedSuccessfully(primaryNumber, useEa, eaValues);
            }
        });
    }

    /**
     * Gets the most recent CHM status the CasManager received
     *
     * @return The most recent CHM status the CasManager received
     */
    public CasChmStatus getLastChmStatus() {
        // The returned object is the one the manager keeps updating in place, so later parses and
        // set CHM results show through it.
        return lastChmStatus;
    }

    /**
     * Gets the most recent EA status the CasManager received
     *
     * @return The most recent EA status the CasManager received
     */
    public CasEaStatus getLastEaStatus() {
        // This is null until the first EA section parses. It is replaced on each parse but edited
        // in place after a successful set EA.
        return lastEaStatus;
    }

    /**
     * Gets the most recent VM status the CasManager received
     *
     * @return The most recent VM status the CasManager received
     */
    public CasVmStatus getLastVmStatus() {
        // This is null until the first VM section parses.
        return lastVmStatus;
    }

    /**
     * Gets the time when the status was last successfully updated
     *
     * @return The time of the last successful status update, or null if the
     *         status has never been updated
     */
    public Date getLastSuccessfulUpdateTime() {
        if (lastSuccessfulUpdateTime == null) {
            return null;
        }
        return lastSuccessfulUpdateTime;
    }

    /**
     * Updates the CAS status if the last successful update time is older than
     * the specified number of milliseconds.
     *
     * @param maxMs
     *            The number of milliseconds after which the last successful
     *            update is considered invalid.
     * @param overrideCanceled
     *            true to override previously canceled CAS login; otherwise
     *            false
     * @return true if a new CAS status update attempt was started;
     *         otherwise false
     */
    public boolean updateStatusIfOlderThan(long maxMs, boolean overrideCanceled) {
        // Get the time of the last successful update
        boolean shouldUpdateStatus = false;
        long msAgo = 0;
        Date lastUpdate;
        synchronized (this) {
            // The time is read under the lock because the status handler thread writes it.
            lastUpdate = lastSuccessfulUpdateTime;
        }
        if (lastUpdate == null) {
            AxLog.d("CasManager.updateStatusIfOlderThan(): Updating CAS status. lastUpdate=null\n");
            shouldUpdateStatus = true;
        } else {
            // For example, with maxMs 60000 and a last update 90 seconds ago, msAgo is 90000 and
            // an update starts. An age equal to maxMs does not trigger one. A clock set backwards
            // gives a negative age and no update.
            msAgo = (new Date().getTime() - lastUpdate.getTime());
            if (msAgo > maxMs) {
                AxLog.d("CasManager.updateStatusIfOlderThan(): Updating CAS status. msAgo=%d maxMs=%d\n", msAgo, maxMs);
                shouldUpdateStatus = true;
            }
        }
        if (shouldUpdateStatus) {
            // Passing false means a running status command is never aborted from here. The login
            // dialog and the mobile access check use their defaults.
            return updateStatus(false, overrideCanceled);
        } else {
            AxLog.d("CasManager.updateStatusIfOlderThan(): No need to update CAS status. msAgo=%d maxMs=%d\n",
                    msAgo, maxMs);
            return false;
        }
    }

    /**
     * Updates the status received from CAS
     *
     * @param abortExisting
     *            true to abort any existing update attempt; otherwise false
     * @param overrideCanceled
     *            true to override previously canceled CAS login; otherwise
     *            false to ignore the call if the user has previously canceled
     *            the login
     * @return true if the status will be updated
     */
    public synchronized boolean updateStatus(boolean abortExisting, boolean overrideCanceled) {

        // This is the default behavior - show a dialog if CAS is configured for interactive login
        return updateStatus(abortExisting, overrideCanceled, true, true);
    }

    /**
     * Updates the status received from CAS
     *
     * @param abortExisting
     *            true to abort any existing update attempt; otherwise false
     * @param overrideCanceled
     *            true to override previously canceled CAS login; otherwise
     *            false to ignore the call if the user has previously canceled
     *            the login
     * @param enableLoginDialog
     *            true to allow a login dialog to be displayed; otherwise false
     * @return true if the status will be updated
     */
    public synchronized boolean updateStatus(
        boolean abortExisting,
        boolean overrideCanceled,
        boolean enableLoginDialog) {

        // The mobile access check stays on by default.
        return updateStatus(abortExisting, overrideCanceled, enableLoginDialog, true);
    }

    /**
     * Updates the status received from CAS
     *
     * @param abortExisting
     *            true to abort any existing update attempt; otherwise false
     * @param overrideCanceled
     *            true to override previously canceled CAS login; otherwise
     *            false to ignore the call if the user has previously canceled
     *            the login
     * @param enableLoginDialog
     *            true to allow a login dialog to be displayed; otherwise false
     * @param mcmAllowed
     *			  true to check whether mobile access is allowed in the response
     * @return true if the status will be updated
     */
    public synchronized boolean updateStatus(
        boolean abortExisting,
        boolean overrideCanceled,
        boolean enableLoginDialog,
        boolean mcmAllowed)
    {
        // Reset the retry count
        statusRetryCount = 0;
        // And perform the actual update
        return updateStatusImpl(abortExisting, overrideCanceled, enableLoginDialog, mcmAllowed);
    }

    /**
     * Performs the update without resetting the retry count.
     *
     * @param abortExisting
     *            true to abort any existing update attempt; otherwise false
     * @param overrideCanceled
     *            true to override previously canceled CAS login; otherwise
     *            false to ignore the call if the user has previously canceled
     *            the login
     * @param enableLoginDialog
     *            true to allow a login dialog to be displayed; otherwise false
     * @param allowMobileAccess
     *            true to check whether mobile access is allowed in the response
     * @return true if the status will be updated
     */
    private boolean updateStatusImpl(
        boolean abortExisting,
        boolean overrideCanceled,
        boolean enableLoginDialog,
        boolean allowMobileAccess)
    {

        // if cas is hidden, do not perform any CAS operation
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed(enableLoginDialog))
        {
            AxLog.d("CasManager.updateStatusImpl(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.updateStatusImpl(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // Overriding clears the canceled flag on the host, so later calls proceed as well.
        if (host.isCasLoginCanceledByUser()) {
            if (!overrideCanceled) {
                AxLog.d("CasManager.updateStatusImpl(): Ignored, CAS login was previously canceled by user.\n");
                return false;
            }
            AxLog.d("CasManager.updateStatusImpl(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        // And perform the actual update
        if (executingStatusCommand != null && executingStatusCommand.isAlive()) {

            // If we are not to abort the command that is running, then ignore
            // the new request to update CAS status
            if (!abortExisting) {
                AxLog.d("CasManager.updateStatusImpl(): Ignored, since a status command is already running.\n");
                return false;
            }

            // Abort the command that is currently running since the caller
            // wants to hijack it to perform its own update
            AxLog.d("CasManager.updateStatusImpl(): Aborting the currently executing status command. nc="
                    + executingStatusCommand.toString() + "\n");
            // The aborted command's reference is replaced below. Its handler then fails the
            // identity check and leaves the new command alone.
            executingStatusCommand.abort();
        }

        // Only create a new status command when no set CHM command is pending
        if (executingSetChmCommand == null)
        {
            // No new status command is created while a set CHM command is still recorded as
            // executing.
            executingStatusCommand = new StatusCommand();
        }
        else
        {
            AxLog.d("CasManager.updateStatusImpl(): Ignored, since a set CHM command is pending.\n");
            return false;
        }

        // Start a new command to perform the update
        StatusResponseHandler handler = new StatusResponseHandler(executingStatusCommand, allowMobileAccess);

        if (executingStatusCommand != null)
        {
            AxLog.d("CasManager.updateStatusImpl(): Running CAS status command. nc=" + executingStatusCommand.toString() + "\n");
            // The handler carries this command, so its callbacks can tell whether they belong to
            // the current one.
            executingStatusCommand.getStatus(host, handler);
        }
        return true;
    }

    /**
     * Retry the status update.
     */
    private void retryUpdateStatus() {

        int retryCount;
        synchronized (this) {
            statusRetryCount++;
            retryCount = statusRetryCount;
        }
        // The count is incremented before the test. The first incomplete status makes it 1 and
        // retries, the second makes it 2 and retries, and the third makes it 3 and reports an
        // error. That is three attempts in all.
        if (retryCount >= MAX_STATUS_RETRIES) {
            AxLog.w("CasManager.retryUpdateStatus(): Failed. Max retries reached. statusRetryCount=%d\n",
                    retryCount);
            notifyCasError(String.format("Failed to get complete Communicator status in %d retries.",
                    retryCount), null);
            return;
        }

        // Retry the status update without resetting the retry count
        synchronized (this) {
            // updateStatusImpl is called directly so the retry count carries over. With
            // abortExisting false, a status command that is already running turns this into a
            // no-op. With overrideCanceled false, a login canceled in the meantime stops the
            // retries without an error notification.
            updateStatusImpl(false, false, true, true);
        }
    }

    /**
     * Handles the CAS response when the CAS status command completes
     * successfully.
     *
     */
    private class StatusResponseHandler implements ICASResponseListener {
        /**
         * This is the command this handler belongs to, compared with executingStatusCommand before
         * clearing it.
         */
        private StatusCommand statusCommand;
        private boolean checkAllowMobileAccess;

        public StatusResponseHandler(StatusCommand cmd, boolean checkAllowMobileAccess) {
            this.statusCommand = cmd;
            this.checkAllowMobileAccess = checkAllowMobileAccess;
        }

        public void commandResponseSuccess(final CASResult response) {
            // Start on a background thread so the call source can return
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Process status changes held in the response object
                    if(response == null) {
                        AxLog.w("CasManager.StatusResponseHandler.commandResponseSuccess(): Failed. CAS result is null.\n");
                        notifyCasError(null, null);
                        return;
                    } else {
                        // A command status of 201 means mobile access is not allowed
                        boolean allowMobileAccess = !response.get("cmdStatus").equals(201);
                        //update MCMMobileAccess for next Status command to disable MCM config
                        AndroidSessionHost host = AndroidSessionHost.getInstance();
                        // The app's mobile access flag is written before the check below, whether
                        // or not this request asked for the check.
                        if (host != null) {
                            host.getApp().isAllowMobileAccess = allowMobileAccess;
                        }
                        // When the check was requested and access is not allowed, observers get
                        // onMobileAccessNotAllowed instead of a status update. The return skips
                        // clearing executingStatusCommand and recording the success time, so
                        // updateStatusIfOlderThan keeps seeing the previous time.
                        if(StatusResponseHandler.this.checkAllowMobileAccess == true && allowMobileAccess == false) {
                            //exit when MCMAllowed is False
                            AxLog.w("CasManager.StatusResponseHandler.commandResponseSuccess(): MCMAllowed is false.\n");
                            notifyMobileAccessNotAllowed();
                            return;
                        }
                    }

                    // The command is no longer running
                    synchronized (CasManager.this) {
                        // An update called with abortExisting may have replaced the command since
                        // this one started. The identity check keeps a late response from the old
                        // command from clearing the newer one.
                        if (statusCommand == executingStatusCommand) {
                            // Forget about the running command
                            executingStatusCommand = null;
                        }
                    }

                    // Process status changes held in the response object
                    boolean gotNewStatus = parseResult(response);
                    // A status counts as successful when any one of the CHM, EA or VM sections
                    // parsed. A retry happens only when none of the three produced a result.
                    if (gotNewStatus) {
                        AxLog.d("CasManager.StatusResponseHandler.commandResponseSuccess(): Status successfully updated.\n");
                        // Notify the observers that the status command is done
                        // and successfully updated the state as needed
                        synchronized (CasManager.this) {
                            lastSuccessfulUpdateTime = new Date();
                        }
                        notifyStatusCommandCompletedSuccessfully();
                    } else {
                        AxLog.d("CasManager.StatusResponseHandler.commandResponseSuccess(): Incomplete status received. Retrying.\n");
                        // Incomplete status received - retry
                        retryUpdateStatus();
                    }
                }
            }).start();
        }

        /**
         * A canceled login is logged at debug level, but observers still receive onCasError with
         * the exception.
         */
        public void commandResponseFail(CASException e) {
            // Handle failures as appropriate
            if (e instanceof CASRequestCanceledException) {
                AxLog.d("CasManager.StatusResponseHandler.commandResponseFailed(): Login canceled by user.\n");
            } else {
                AxLog.w("CasManager.StatusResponseHandler.commandResponseFailed(): Status command failed. e=%s\n",e);
            }

            // The command is no longer running
            synchronized (CasManager.this) {
                if (statusCommand == executingStatusCommand) {
                    // Forget about the running command
                    executingStatusCommand = null;
                }
            }

            // Notify the observers of the CAS error
            notifyCasError(null, e);
        }

        /**
         * Processes the changes found in the result object
         * @param result The result object
         * @return true if a status response to complete the status was found; otherwise false
         */
        private boolean parseResult(CASResult result) {

            // Process general CAS messages
            Object chmNotes = result.get("chmNotes");
            // Notes and the custom indicator are written straight into lastChmStatus, whether or
            // not the CHM fields below parse.
            parseCHMNotes(chmNotes);

            Object chmCustomIndicator = result.get("customStatusIndicator");
            parseCHMCustomIndicator(chmCustomIndicator);

            // Parse the changes in CHM
            Object chmValue = result.get("CHM");
            Object currentMode = result.get("CurrentMode");
            CasChmStatus chmChanges = parseChm(chmValue, currentMode);

            // Parse the changes in EA
            Object allowExternalAssignment = result.get("AllowExternalAssignment");
            Object eaList = result.get("EAList");
            Object primaryNumber = result.get("priNumber");
            Object externalNumber = result.get("extNumber");
            Object useExternalAssignment = result.get("useExtAssn");
            CasEaStatus eaChanges = parseEa(allowExternalAssignment, eaList, primaryNumber, externalNumber, useExternalAssignment);

            // Parse the changes in VM
            Object extensionOnly = result.get("extOnly");
            Object unheardVM = result.get("unheardVM");
            Object externalVM = result.get("externalVM");
            Object mobileDn = result.get("mobileDN");
            Object mailboxOnline = result.get("MailboxOnline");
            Object shorewareVersion = result.get("serverBuild");
            CasVmStatus vmChanges = parseVm(extensionOnly, externalVM, unheardVM, mobileDn, mailboxOnline, shorewareVersion);

            // Missed calls are read but not processed
            result.get("missedCalls");

            // Synchronize our in memory status with the server
            boolean hasStatus = false;
            synchronized (CasManager.this) {
                if (chmChanges != null) {
                    // parseChm returns lastChmStatus itself, so this keeps the same object. The EA
                    // and VM statuses are replaced by new objects.
                    lastChmStatus = chmChanges;
                }
                if (eaChanges != null) {
                    lastEaStatus = eaChanges;
                }
                if (vmChanges != null) {
                    lastVmStatus = vmChanges;
                }
                hasStatus = (chmChanges != null || eaChanges != null || vmChanges != null);
            }

            return hasStatus;
        }

        /**
         * Parses the voicemail information in a status result
         *
         * @param extensionOnly
         *            The extension only field
         * @param externalVM
         *            The external voicemail field
         * @param unheardVM
         *            The unheard voicemails field
         * @param mobileDn
         *            The mobile phone number
         * @param mailboxOnline
         *            The mailbox online field
         * @param shorewareVersion
         *            The Shoreware version field
         * @return A CasVmStatus if all of the state was parsed; otherwise null
         */
        private CasVmStatus parseVm(Object extensionOnly, Object externalVM, Object unheardVM, Object mobileDn,
                Object mailboxOnline, Object shorewareVersion) {

            // Verify the state was supplied
            if (extensionOnly == null ||
                    externalVM == null ||
                    unheardVM == null ||
                    mobileDn == null ||
                    shorewareVersion == null) {
                // statusRetryCount is 0 on the first attempt started by a public updateStatus, so
                // that attempt logs at debug level and retries log as warnings.
                if (statusRetryCount == 0) {
                    AxLog.d("CasManager.StatusResponseHandler.parseVm(): Failed. Some results are null. Will retry. "
                            + "extensionOnly=%s "
                            + "externalVM=%s "
                            + "unheardVoicemails=%s "
                            + "mobileDn=%s "
                            + "mailboxOnline=%s "
                            + "shorewareVersion=%s\n",
                            extensionOnly,
                            externalVM,
                            unheardVM,
                            mobileDn,
                            mailboxOnline,
                            shorewareVersion);
                }
                else {
                    AxLog.w("CasManager.StatusResponseHandler.parseVm(): Failed. Some results are null. "
                            + "extensionOnly=%s "
                            + "externalVM=%s "
                            + "unheardVoicemails=%s "
                            + "mobileDn=%s "
                            + "mailboxOnline=%s "
                            + "shorewareVersion=%s "
                            + "statusRetryCount=%d\n",
                            extensionOnly,
                            externalVM,
                            unheardVM,
                            mobileDn,
                            mailboxOnline,
                            shorewareVersion,
                            statusRetryCount);
                }
                return null;
            }

            // Construct the object to hold the changes
            CasVmStatus status = new CasVmStatus();

            // Update mobile number
            String mobileDnStr = (String)mobileDn;
            status.setMobileDn(mobileDnStr);

            // Update the mailbox online field
            boolean mailboxOnlineValue = false;
            // MailboxOnline is not among the required fields; when absent it counts as false.
            if (mailboxOnline != null) {
                mailboxOnlineValue = (Boolean)mailboxOnline;
            }
            status.setMailboxOnline(mailboxOnlineValue);
            CasVmStatus lastVmStatusCopy;
            synchronized (CasManager.this) {
                lastVmStatusCopy = lastVmStatus;
            }
            // The first parsed status always reports mailbox state; later ones report only when
            // the flag flips.
            if (lastVmStatusCopy == null || lastVmStatusCopy.isMailboxOnline() != mailboxOnlineValue) {
                notifyMailboxOnlineChanged(mailboxOnlineValue);
            }

            // Process the extension only user field
            boolean newExtOnly = (Boolean)extensionOnly;
            status.setExtensionOnlyUser(newExtOnly);

            int lastExtOnly = -1;
            lastExtOnly = (int)configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXT_ONLY);
            // A stored value of -1 counts as false here. So a first status reporting extOnly true
            // sends a notification, and one reporting false does not.
            boolean lastExtOnlyBoolean = (lastExtOnly == -1) ? false : (lastExtOnly > 0);

            // Update the extension only user field in the config database
            configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXT_ONLY, (newExtOnly)?1L:0);
            if (newExtOnly != lastExtOnlyBoolean) {
                notifyExtensionOnlyUserChanged(newExtOnly);
            }

            // If this is an extension only user, stop now (no external VM or unheard VMs)
            if (newExtOnly) {
                // For an extension only user this returns early. External VM and the unheard count
                // stay at their CasVmStatus defaults, voicemails are not fetched, and the version
                // is not parsed.
                return status;
            }

            // Process the external VM field
            boolean newExternalVM = (Boolean)externalVM;
            status.setExternalVm(newExternalVM);
            int lastExternalVM = (int)configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXTERNAL_VM);
            // As with extOnly, an unstored value of -1 counts as false.
            boolean lastExternalVMBoolean = (lastExternalVM == -1) ? false : (lastExternalVM > 0);

            // Update the external VM field in the config database
            configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_BELNEZA_EXTERNAL_VM, newExternalVM?1L:0);
            if (newExternalVM != lastExternalVMBoolean) {
                notifyExternalVmChanged(newExternalVM);
            }

            // Process the unheard voicemails field
            int unheardVoicemailCount = (Integer)unheardVM;
            status.setUnheardVmCount(unheardVoicemailCount);
            // The unheard count is sent to observers on every parsed status, not only when it
            // changes.
            notifyUnheardVoicemailsChanged(unheardVoicemailCount);

            // Fetch the voicemails from the server when there are unheard voicemails
            // or the voicemail data needs a refresh
            if (unheardVoicemailCount > 0 || VoicemailDataManager.getInstance().isNeedRefresh())
            {
                // Voicemails are fetched when there are unheard ones or the voicemail data asks
                // for a refresh.
                VoicemailDataManager.getInstance().getVoicemailFromServer();
            }

            // Process the Shoreware version field
            String shorewareVersionStr = (String)shorewareVersion;
            // The major version is the text before the first dot: "14.2.3" gives 14. Without a dot
            // the major version is not set.
            int dotIdx = shorewareVersionStr.indexOf('.');
            if (dotIdx != -1) {
                status.setShorewareMajorVersion(Integer.parseInt(shorewareVersionStr.substring(0, dotIdx)));
            }
            return status;
        }

        /**
         * Parses the external assignment information in a status result
         *
         * @param allowExternalAssignment
         *            The allow external assignment field
         * @param eaList
         *            The external assignment list field
         * @param primaryNumber
         *            The primary number field
         * @param externalNumber
         *            The external number field
         * @param useExternalAssignment
         *            The use external assignment field
         * @return A CasEaStatus if all of the state was parsed; otherwise null
         */
        private CasEaStatus parseEa(Object allowExternalAssignment, Object eaList, Object primaryNumber,
                Object externalNumber, Object useExternalAssignment) {

            // Verify the allow external assignment state was supplied
            if (allowExternalAssignment == null) {
                AxLog.w("CasManager.StatusResponseHandler.parseEa(): Failed, some results were null. "
                        + "allowExternalAssignment=%s\n",
                        allowExternalAssignment);
                // Without the allow flag the whole EA section is dropped, and lastEaStatus keeps
                // its previous value.
                return null;
            }

            // Construct the object to hold the changes
            CasEaStatus status = new CasEaStatus();

            // Process allow external assignment field
            boolean newAllowEA = (Boolean)allowExternalAssignment;
            status.setAllowed(newAllowEA);
            int lastAllowEa = -1;
            lastAllowEa = (int)configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_ALLOW_EA);
            // Unlike extOnly and externalVM, an unstored value of -1 counts as allowed. So a first
            // status that disallows EA sends a notification, and one that allows it does not.
            boolean lastAllowEaBoolean = (lastAllowEa == -1) ? true : (lastAllowEa > 0);

            // Update the allow external assignment field in the config database
            configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_ALLOW_EA, (newAllowEA)?1L:0);
            if (newAllowEA != lastAllowEaBoolean) {
                notifyAllowExternalAssignmentChanged(newAllowEA);
            }

            // Process the primary phone number field if possible
            String priNumber = (String)primaryNumber;
            // The primary number is recorded even when external assignment is not allowed.
            if (primaryNumber != null) {
                status.setPrimaryNumber(priNumber);
            }

            // If external assignment is not enabled, don't bother checking the
            // other fields that shouldn't be set
            if (!newAllowEA) {
                // When EA is not allowed, the status carries no EA list and useExternalAssignment
                // is left at its default.
                return status;
            }

            // Verify the other state was supplied
            if (eaList == null ||
                    primaryNumber == null ||
                    externalNumber == null ||
                    useExternalAssignment == null) {
                AxLog.w("CasManager.StatusResponseHandler.parseEa(): "
                        + "Failed, some results were null. "
                        + "eaValues=%s "
                        + "primaryNumber=%s "
                        + "externalNumber=%s "
                        + "useExternalAssignment=%s\n",
                        eaList,
                        primaryNumber,
                        externalNumber,
                        useExternalAssignment);
                // If any of these four fields is absent, the whole EA status is discarded,
                // although the allow flag has already been written to config.
                return null;
            }

            // Process the EA List field
            Vector eaValues = (Vector)eaList;
            String extitem = (String)externalNumber;
            boolean useExtItem = (Boolean)useExternalAssignment;

            // Add mobile and external numbers to be normalized
            int additionalNumberCount = 0;
            Vector numbers = new Vector();
            initMobileNumber();
            // After initMobileNumber this reference is non-null; an empty value is used when no
            // valid number is configured. So the mobile slot is still sent for normalization and
            // counted in additionalNumberCount.
            if (mobileNumber != null) {
                numbers.addElement(mobileNumber);
                additionalNumberCount++;
            }
            // This condition has to stay identical to the one guarding the external entry below.
            // The external number takes a slot in the request exactly when that entry reads it
            // back, and the offsets depend on it.
            if (useExtItem && isValidResultString(extitem)) {
                numbers.addElement(extitem);
                additionalNumberCount++;
            }


            // Gather the list of phone numbers to normalize
            for (int i = 0; i < eaValues.size(); i++) {
                Hashtable entry = (Hashtable) eaValues.elementAt(i);
                String number = (String)entry.get("number");
                numbers.addElement(number);
            }

            // Normalize the phone numbers
            Vector normalizedNumbers = normalizePhoneNumbers(numbers);
            // When normalization fails, the EA status is discarded and the previous lastEaStatus
            // stays in place.
            if (normalizedNumbers == null) {
                AxLog.w("CasManager.StatusResponseHandler.parseEa(): "
                        + "Failed to normalize phone numbers.\n");
                return null;
            }

            String normalizedMobileNumber = "";
            if (mobileNumber != null) {
                Hashtable entry = (Hashtable) normalizedNumbers.elementAt(0);
                normalizedMobileNumber = (String) entry.get("phoneNumber");
            }

            String normalizedExternalNumber = "";
            String normalizedExternalNumberDisplay = "";
            // Create the array of phone number/display pairs
            Vector newEaValues = new Vector();
            // Create the external number entry
            if (useExtItem && isValidResultString(extitem)) {
                // use the name from the EA list, or the normalized number if there is none

                Hashtable entry = (Hashtable) normalizedNumbers.elementAt(mobileNumber != null ? 1 : 0);
                normalizedExternalNumber = (String)entry.get("phoneNumber");
                normalizedExternalNumberDisplay = (String)entry.get("phoneNumberDisplay");

                String name = normalizedExternalNumber;
                if(externalNumber != null) {
                    for (int i = 0; i < eaValues.size(); i++) {
                        Hashtable hashtable = (Hashtable) eaValues.elementAt(i);
                        String currentName = (String)hashtable.get("name");
                        String currentNumber = (String)hashtable.get("number");

                        // The raw external number is compared against the raw EA list numbers. The
                        // first match ends the search. A match with an empty name keeps the
                        // normalized number as the name.
                        if (extitem.equals(currentNumber)) {
                            if (!currentName.equals("")) {
                                name = currentName;
                            }
                            break;
                        }
                    }
                }
                Hashtable newHashtable = new Hashtable();
                newHashtable.put("name", name);
                // The external entry stores the normalized number under "number". The EA list
                // entries below keep the raw server value under "number" and use the normalized
                // form only for "displayNumber".
                newHashtable.put("number", normalizedExternalNumber);
                newHashtable.put("displayNumber", normalizedExternalNumberDisplay);
                newEaValues.addElement(newHashtable);
            }

            // Create the phone number/display pairs for the EA List entries
            for (int i = 0; i < eaValues.size(); i++) {
                Hashtable entry = (Hashtable) eaValues.elementAt(i);
                // Entries of normalizedNumbers line up by position with the request built above:
                // the mobile slot first, then the external slot, then the EA list. For example,
                // with a mobile number and a valid external number, additionalNumberCount is 2, so
                // EA list entry i is read from index i + 2. With numbers = [mobile, external, ea0,
                // ea1], ea1 is read from index 3. Changing the order of the additions above shifts
                // every one of these offsets.
                Hashtable newEntry = (Hashtable) normalizedNumbers.elementAt(i+additionalNumberCount);
                String normalizedNumber = (String) newEntry.get("phoneNumber");
                String normalizedNumberDisplay = (String) newEntry.get("phoneNumberDisplay");

                
                // Don't add an EA list item that is the same as the external number
                if (!useExtItem || !isValidResultString(extitem) ||
                        !normalizedNumber.equals(normalizedExternalNumber) ||
                        !normalizedNumberDisplay.equals(normalizedExternalNumberDisplay)) {
                    Hashtable newHashtable = new Hashtable();
                    newHashtable.put("name", (String) entry.get("name"));
                    newHashtable.put("number", (String) entry.get("number"));
                    newHashtable.put("displayNumber", normalizedNumberDisplay);
                    newEaValues.addElement(newHashtable);
                }
            }

            // Record the changes to the external assignment list
            status.setEaValues(newEaValues);

            // Process the use external assignment field
            status.setUseExternalAssignment(useExtItem);

            boolean differs = false;
            synchronized (CasManager.this) {
                // Observers are told about a change when useExtAssn flipped, when there is no
                // previous EA status, when the list size changed, or when the first entry's
                // "number" changed. Only the first entry is compared. So a previous [A, B]
                // followed by [A, C] sends no notification, while [C, A] does. A previous status
                // with no EA list and an unchanged useExtAssn also sends none.
                differs = lastEaStatus != null &&
                        lastEaStatus.getUseExternalAssignment() != useExtItem;
                if (!differs) {
                    differs = (lastEaStatus != null) ?
                            ((lastEaStatus.getEaValues() != null) &&
                             (lastEaStatus.getEaValues().size() != newEaValues.size())) :
                             true;
                    if (!differs)
                    {
                        String latestNumber =
                                (!newEaValues.isEmpty()) ?
                                        (String)((Hashtable)newEaValues.elementAt(0)).get("number") :
                                    null;
                        if (lastEaStatus != null && lastEaStatus.getEaValues() != null) {
                            Vector lastEaValues = lastEaStatus.getEaValues();
                            String lastEaNumber =
                                    (!lastEaValues.isEmpty()) ?
                                            (String)((Hashtable)lastEaValues.elementAt(0)).get("number") :
                                        null;
                            differs = latestNumber == null && lastEaNumber != null;
                            differs = differs || latestNumber != null && lastEaNumber == null;
                            differs = differs || (latestNumber != null && lastEaNumber != null) && !latestNumber.equals(lastEaNumber);
                        }
                    }
                }
            }

            // Notify the UI
            if (differs) {
                notifyEaChanged(priNumber, useExtItem, newEaValues);
            }
            return status;
        }

        /**
         * Processes changes in CHM included in the state.
         *
         * @param chmValue
         *            The CHM value
         * @param currentMode
         *            The Change Handling Mode enabled flag, or null if no value
         *            is supplied
         * @return A CasChmStatus if all CHM state was found; otherwise null
         */
        private CasChmStatus parseChm(Object chmValue, Object currentMode) {

            // Validate the state was all supplied
            if (chmValue == null || currentMode == null) {
                // Both fields are required. Without them CHM mode and enabled flag keep their
                // previous values, although notes and indicator were already applied.
                AxLog.w("CasManager.StatusResponseHandler.parseChm(): "
                        + "Failed to parse CHM, some responses were null. "
                        + "chmValue=%s "
                        + "currentMode=%s\n",
                        chmValue,
                        currentMode);
                return null;
            }

            // Process CHM enabled changes
            boolean lastChmEnabled = true;
            long lastChmEnabledNumber = -1;
            lastChmEnabledNumber = configMgr.getIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_CHM_ENABLE);
            // A stored value of -1 is read as nothing stored yet and counts as enabled. So a first
            // status with CHM enabled sends no enabled-changed notification, and a first status
            // with CHM disabled does.
            lastChmEnabled = (lastChmEnabledNumber == -1) ? true : (lastChmEnabledNumber > 0);

            int lastChm = 0;
            synchronized (this) {
                lastChm = lastChmStatus.getChmMode();
            }
            boolean newChmEnabled = (Boolean) currentMode;

            // Update the CHM enabled setting in our status object
            lastChmStatus.setChmEnabled(newChmEnabled);

            // Update the CHM enabled setting in the config database
            configMgr.setIntValue(configMgr.RAConfigGroupCAS, configParams.RA_S_CAS_IS_CHM_ENABLE, (newChmEnabled)?1L:0);

            // Update the CHM
            int newChm = (Integer)chmValue;
            // The mode is written into the shared status object in place, so callers holding
            // getLastChmStatus see it at once.
            lastChmStatus.setChmMode(newChm);
            if (newChmEnabled != lastChmEnabled) {
                notifyChmEnabledChanged(newChmEnabled);
            }

            AxLog.w("CasManager.StatusResponseHandler.parseChm():" + "old:" + lastChm + " new:" + newChm);
            // The mode notification is sent on every parsed status, even when the mode is
            // unchanged. Only the enabled flag is filtered by change.
            notifyChmChanged(newChm);

            return lastChmStatus;
        }

    }

    /**
     * Gets the mobile number from config manager.
     */
    private void initMobileNumber() {
        // Once set, even to an empty value, the number is not read from config again unless
        // mobileNumber is reset to null.
        if (mobileNumber != null) {
            return;
        }
        String mobileNumberStr = configMgr.getStringValue(configMgr.RAConfigGroupCommon, configParams.RA_S_RAMP_DEV_CELLNUM);
        mobileNumber = mobileNumberStr;

        if (mobileNumber == null) {
            mobileNumber = "";
        } else if (!isValidPhoneNumber(mobileNumber)) {
            mobileNumber = "";
        }
    }

    /**
     * Determines whether the supplied value is a phone number.
     * @param value The value to test for a phone number
     * @return true if the number is a phone number; otherwise false
     */
    public static boolean isValidPhoneNumber(String value) {

        // Verify that we have a phone number
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // If the phone number starts with '+', '(' or a digit,
        // then it is a valid phone number
        char c = value.charAt(0);
        // Only the first character is checked: "+1 555" and "(555) x" pass, "ext 12" fails.
        return (c == '+' || c == '(' || (c >= '0' && c <= '9'));
    }

    /**
     * Determines whether the supplied CAS parameter value is valid.
     * @param value The parameter value to test for validity
     * @return true if the number is valid; otherwise false
     */
    public static boolean isValidResultString(String value) {

        // Verify that we have a valid parameter
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        // The literal text "null" counts as absent. The comparison is case-sensitive, so "NULL"
        // passes.
        return !value.equals("null");
    }

    /**
     * Processes the CHM notes included in the state.
     *
     * @param chmNotes
     *            The list of notes
     */
    private void parseCHMNotes(Object chmNotes) {
        if (chmNotes == null) {
            AxLog.w("CasManager.StatusResponseHandler.parseCHMNotes(): Failed, some results were null.");
            return;
        }


        // the chmNotes is a list of notes
        List noteList = (List) chmNotes;

        // When notes are absent, the previous notes are kept.
        lastChmStatus.setChmNoteList(noteList);
    }

    /**
     * Processes the custom indicator value included in the state.
     *
     * @param chmCustomIndicator
     *            The custom status indicator
     */
    private void parseCHMCustomIndicator(Object chmCustomIndicator) {
        if (chmCustomIndicator == null) {
            AxLog.w("CasManager.StatusResponseHandler.parseCHMNotes(): Failed, some results were null.");
            return;
        }


        Integer integerCustomIndicator = (Integer) chmCustomIndicator;

        // When the indicator is absent, the previous indicator is kept.
        lastChmStatus.setChmCustomIndicator(integerCustomIndicator);
    }

    /**
     * Sets Change Handling Mode
     *
     * @param mode
     *            The new Change Handling Mode
     * @return true if set will be carried out; otherwise false
     */
    public synchronized boolean setChm(int mode)
    {
        // The default is a non-custom set with indicator -1 and an empty note.
        return setChm(mode, -1, "", false);
    }

    /**
     * Sets Change Handling Mode
     *
     * @param mode new Change Handling Mode
     * @param customStatusIndicator Indicate which Customized Status
     * @param customStatusNote Customized Status text
     * @param isCustom Whether this is a Customized Status
     * @return true if set will be carried out; otherwise false
     */
    public synchronized boolean setChm(
        int mode,
        int customStatusIndicator,
        String customStatusNote,
        boolean isCustom)
    {

        // if cas is hidden, do not perform any CAS operation
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.setChm(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.setChm(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // Clear a previously canceled CAS login
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.setChm(): Overriding previously canceled CAS login.\n");
            // Unlike updateStatus, this clears a canceled login whether or not the caller asked
            // for it.
            host.setCasLoginCanceledByUser(false);
        }

        // And perform the actual update
        if (executingSetChmCommand != null && executingSetChmCommand.isAlive()) {

            // Abort the command that is currently running since the caller
            // wants to perform its own update
            AxLog.d("CasManager.setChm(): Aborting the currently executing set CHM command.\n");
            // The aborted command's handler holds its own command reference, so it will not clear
            // the new one.
            executingSetChmCommand.abort();
        }

        // Create a new command object
        executingSetChmCommand = new SetCHMCommand();

        // Start a new command to perform the update
        SetChmResponseHandler handler = new SetChmResponseHandler(executingSetChmCommand, mode);
        if(isCustom) {
            executingSetChmCommand.setCustomCHM(host, handler, customStatusIndicator, customStatusNote);
        } else {
            executingSetChmCommand.setCHM(host, handler, mode);
            // The IM presence is updated only for non-custom sets and never for mode 5. It is sent
            // right away, without waiting for the CAS result, using a single-space note.
            if(mode != 5) {
                // Update the IM presence as well, except for mode 5
                final PresenceUIEngine presenceEngine = PresenceUIEngine.getInstance();
                if (presenceEngine != null && presenceEngine.isLoggedIn() == true ) {
                    //set empty note when use CHM status
                    presenceEngine.applyNewStateWithNote(imStateFromCHMValue(mode), " ");
                }
            }
        }

        return true;
    }

    /**
     * Handles the CAS response when the CAS set mode command completes.
     *
     */
    private class SetChmResponseHandler implements ICASResponseListener {
        private SetCHMCommand cmd;
        private int chmValue;

        public SetChmResponseHandler(SetCHMCommand cmd, int chmValue) {
            this.cmd = cmd;
            this.chmValue = chmValue;
        }

        public void commandResponseSuccess(CASResult Result) {

            // Check the command status of the SetCHM response
            int cmdStatus = (Integer)Result.get("cmdStatus");
            // A cmdStatus of 0 is success. The mode is recorded locally so getLastChmStatus
            // reflects it before the next status poll. Any other status is reported as a failure
            // with no message and no exception.
            if (cmdStatus == 0) {
            	synchronized(CasManager.this) {
                    lastChmStatus.setChmMode(chmValue);
            	}
                notifySetChmCompletedSuccessfully(chmValue);
            } else {
                notifySetChmFailed(null, null);
            }

            // The command is no longer running
            synchronized (CasManager.this) {
                // Only the command this handler was created for is forgotten; a newer set CHM
                // command stays recorded.
                if (executingSetChmCommand == cmd) {
                    executingSetChmCommand = null;
                }
            }
        }

        public void commandResponseFail(CASException e) {
            notifySetChmFailed(null, e);

            // The command is no longer running
            synchronized (CasManager.this) {
                if (executingSetChmCommand == cmd) {
                    executingSetChmCommand = null;
                }
            }
        }
    }

    /**
     * Sets external assignment
     *
     * @param ea
     *            The use external assignment flag
     * @param externalNumber
     *            The external number
     * @return true if set will be carried out; otherwise false
     */
    public boolean setEa(boolean ea, String externalNumber) {

     // if cas is hidden, do not perform any CAS operation
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.setEa(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.setEa(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // Clear a previously canceled CAS login
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.setEa(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        // And perform the actual update
        if (executingSetEaCommand != null && executingSetEaCommand.isAlive()) {

            // Abort the command that is currently running since the caller
            // wants to perform its own update
            AxLog.d("CasManager.setEa(): Aborting the currently executing set EA command.\n");
            executingSetEaCommand.abort();
        }

        // Create a new command object
        executingSetEaCommand = new SetEACommand();

        // Start a new command to perform the update
        SetEaResponseHandler handler = new SetEaResponseHandler(executingSetEaCommand, ea, externalNumber);
        // The flag is 0x02 when enabling and 0x00 otherwise. The handler keeps the requested
        // number for the local list update.
        executingSetEaCommand.setEA(
                host,
                handler,
                (ea) ? 0x02 : 0x00,
                externalNumber);
        return true;
    }

    /**
     * Get UIM contacts
     * @return true if the request will be carried out; otherwise false
     */
    synchronized public boolean getUIMContacts() {

        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed()) {
            AxLog.d("CasManager.getUIMContacts(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null) {
            AxLog.w("CasManager.getUIMContacts(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.getUIMContacts(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        if (executingUIMGetContactsCommand != null && executingUIMGetContactsCommand.isAlive()) {
            AxLog.d("CasManager.getUIMContacts(): Aborting the currently executing UIMGetContacts command.\n");
            // The previous command is aborted before its field is overwritten.
            executingUIMGetContactsCommand.abort();
        }

        // Create a new command object
        executingUIMGetContactsCommand = new UIMGetContactsCommand();
        
        // Start a new command to perform the update
        PresenceUIMEngine uimEngine = PresenceUIMEngine.getInstance();
        // Results go to the UIM engine, not to CAS observers.
        executingUIMGetContactsCommand.getContacts(host, uimEngine);
        return true;
    }

    synchronized public boolean getUIMGroups(boolean isLoginIn) {
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed()) {
            AxLog.d("CasManager.getUIMGroups(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null) {
            AxLog.w("CasManager.getUIMGroups(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.getUIMGroups(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        if (executingUIMGetGroupsCommand != null && executingUIMGetGroupsCommand.isAlive()) {
            AxLog.d("CasManager.getUIMGroups(): Aborting the currently executing UIMGetContacts command.\n");
            executingUIMGetGroupsCommand.abort();
        }

        executingUIMGetGroupsCommand = new UIMGetGroupsCommand();

        PresenceUIMEngine uimEngine = PresenceUIMEngine.getInstance();
        // The login flag is passed to the command as its check-previous setting.
        executingUIMGetGroupsCommand.setCheckPrevious(isLoginIn);
        executingUIMGetGroupsCommand.getGroups(host, uimEngine);
        return true;
    }

    public synchronized boolean createBuddyContactThenAddToFavorite(String buddySkypeID, int[] groupID)
    {
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.createBuddyContact(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.createBuddyContact(): Failed. AndroidSessionHost not available.\n");
            return false;
        }
        
       if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.createBuddyContact(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        if (executingUIMCreateBuddyContact != null && executingUIMCreateBuddyContact.isAlive()) {
            AxLog.d("CasManager.createBuddyContact(): Aborting the currently executing UIMGetContacts command.\n");
            executingUIMCreateBuddyContact.abort();
        }

        executingUIMCreateBuddyContact = new UIMCreateBuddyContact();
        
         PresenceUIMEngine uimEngine = PresenceUIMEngine.getInstance();
        executingUIMCreateBuddyContact.createBuddyContactThenAddToFavorite(host, uimEngine, buddySkypeID,groupID);
        return true;

    }
            
    public synchronized boolean removeBuddiesFromGroups( int buddyID, int[] groupIDs)
    {
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }
        
        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.removeBuddiesFromGroups(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }
        
        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.removeBuddiesFromGroups(): Failed. AndroidSessionHost not available.\n");
            return false;
        }
        
        // Clear a previously canceled CAS login
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.removeBuddiesFromGroups(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }
        
        if (executingUIMRemoveBuddiesCommand != null && executingUIMRemoveBuddiesCommand.isAlive()) {
            AxLog.d("CasManager.removeBuddiesFromGroups(): Aborting the currently executing UIMGetContacts command.\n");
            executingUIMRemoveBuddiesCommand.abort();
        }
        
        executingUIMRemoveBuddiesCommand = new UIMRemoveBuddiesCommand();
        PresenceUIMEngine uimEngine = PresenceUIMEngine.getInstance();
        executingUIMRemoveBuddiesCommand.removeBuddiesFromGroups(host, uimEngine, buddyID, groupIDs);
        return true;
    }
    
    public synchronized boolean addBuddiesToGroups(int buddyID, int[] groupIDs) {
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }
        
        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.addBuddiesToGroups(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }
        
        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.addBuddiesToGroups(): Failed. AndroidSessionHost not available.\n");
            return false;
        }
        
        // Clear a previously canceled CAS login
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.addBuddiesToGroups(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }
        
        if (executingUIMAddBuddiesCommand != null && executingUIMAddBuddiesCommand.isAlive()) {
            AxLog.d("CasManager.addBuddiesToGroups(): Aborting the currently executing UIMGetContacts command.\n");
            executingUIMAddBuddiesCommand.abort();
        }
        
        executingUIMAddBuddiesCommand = new UIMAddBuddiesCommand();
        PresenceUIMEngine uimEngine = PresenceUIMEngine.getInstance();
        executingUIMAddBuddiesCommand.addBuddiesToGroups(host, uimEngine, buddyID, groupIDs);
        return true;
    }

    public synchronized boolean setUIMGroupMembers(UIMGroup group) {
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.setUIMGroupMembers(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null)
        {
            AxLog.w("CasManager.setUIMGroupMembers(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // Clear a previously canceled CAS login
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.setUIMGroupMembers(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        if (executingUIMSetGroupMembersCommand != null && executingUIMSetGroupMembersCommand.isAlive()) {
            AxLog.d("CasManager.setUIMGroupMembers(): Aborting the currently executing UIMGetContacts command.\n");
            executingUIMSetGroupMembersCommand.abort();
        }

        executingUIMSetGroupMembersCommand = new UIMSetGroupMembersCommand();
        PresenceUIMEngine uimEngine = PresenceUIMEngine.getInstance();
        executingUIMSetGroupMembersCommand.setGroupMembers(host, uimEngine, group);
        return true;
    }

    public synchronized boolean setUIMSubcribes(ArrayList<Integer> ids) {
        if (configMgr.isCASNeedHidden()) {
            AxLog.d("CasManager.setChm(): isCASNeedHidden = true, CAS is not available");
            return false;
        }

        if (!RADialer.isCasInteractionAllowed())
        {
            AxLog.d("CasManager.setUIMSubcribes(): Ignored, CAS interaction currently not permitted.\n");
            return false;
        }

        AndroidSessionHost host = AndroidSessionHost.getInstance();
        if (host == null) {
            AxLog.w("CasManager.setUIMSubcribes(): Failed. AndroidSessionHost not available.\n");
            return false;
        }

        // Clear a previously canceled CAS login
        if (host.isCasLoginCanceledByUser()) {
            AxLog.d("CasManager.setUIMSubcribes(): Overriding previously canceled CAS login.\n");
            host.setCasLoginCanceledByUser(false);
        }

        if (executingUIMSubscribeCommand != null && executingUIMSubscribeCommand.isAlive()) {
            AxLog.d("CasManager.setUIMSubcribes(): Aborting the currently executing UIMGetContacts command.\n");
            executingUIMSubscribeCommand.abort();
        }

        executingUIMSubscribeCommand = new UIMSubscribeCommand();
        PresenceUIMEngine uimEngine = PresenceUIMEngine.getInstance();
        executingUIMSubscribeCommand.subcribe(host, uimEngine, ids);
        return true;
    }

    /**
     * Handles the CAS response when the CAS set EA command completes.
     *
     */
    private class SetEaResponseHandler implements ICASResponseListener {
        private SetEACommand cmd;
        private boolean useEa;
        private String number;

        public SetEaResponseHandler(SetEACommand cmd, boolean useEa, String number) {
            this.cmd = cmd;
            this.useEa = useEa;
            this.number = number;
        }

        public void commandResponseSuccess(CASResult Result) {
            // Check the command status of the SetEA response
            int cmdStatus = (Integer)Result.get("cmdStatus");
            // A cmdStatus of 0 is success. Anything else is reported as a failure with no message
            // and no exception.
            if (cmdStatus == 0) {

                // Copy the primary number from the last EA status
                String primaryNumber = "";
                Vector eaValues = null;
                synchronized(CasManager.this) {
                    // The primary number and list come from the last status, when there is one,
                    // and the list is edited in place under the manager lock.
                    if (lastEaStatus != null) {
                        primaryNumber = lastEaStatus.getPrimaryNumber();
                        lastEaStatus.setUseExternalAssignment(useEa);
                        eaValues = lastEaStatus.getEaValues();
                    }

                    // Disabling external assignment leaves the list untouched and only changes the
                    // flag.
                    if (useEa) {
                        if (eaValues != null) {
                            Hashtable eaItem = null;
                            int index = 0;
                            for (index = 0; index < eaValues.size(); index++)
                            {
                                eaItem = (Hashtable)eaValues.elementAt(index);
                                if (number.equals((String)eaItem.get("number"))) break;
                            }
                            // If no entry matched, the loop ends with index equal to the size. For
                            // example, size 3 with no match leaves index 3, so eaItem is reset to
                            // null.
                            if (index >= eaValues.size())
                            {
                                // No matching entry was found
                                eaItem = null;
                            }

                            if (eaItem != null)
                            {
                                // A matching entry is moved to the front rather than duplicated.
                                // [A, B, C] with B selected becomes [B, A, C].
                                eaValues.remove(index);

                            }
                            else
                            {
                                // A new front entry holds only "number", with no name or
                                // displayNumber until the next status parse.
                                eaItem = new Hashtable();
                                eaItem.put("number", number);
                            }
                            eaValues.add(0, eaItem);
                        } else {
                            // This one-element list is only passed to observers; it is not stored
                            // into lastEaStatus.
                            eaValues = new Vector();
                            Hashtable item = new Hashtable();
                            item.put("number", number);
                            eaValues.add(0, item);
                        }
                    }
                }

                notifySetEaCompletedSuccessfully(primaryNumber, useEa, eaValues);
                if (useEa) {
                    // Refresh the status after enabling external assignment
                    updateStatus(false, false);
                }
            } else {
                notifySetEaFailed(null, null);
            }

            // The command is no longer running
            synchronized (CasManager.this) {
                if (executingSetEaCommand == cmd) {
                    executingSetEaCommand = null;
                }
            }
        }

        public void commandResponseFail(CASException e) {
            notifySetEaFailed(null, e);

            // The command is no longer running
            synchronized (CasManager.this) {
                if (executingSetEaCommand == cmd) {
                    executingSetEaCommand = null;
                }
            }
        }
    }

    /**
     * Normalizes the supplied list of phone numbers
     *
     * @param numbers
     *            The phone numbers to be normalized
     * @return A Vector holding the normalized phone numbers; otherwise null on
     *         error
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Vector<Hashtable> normalizePhoneNumbers(final Vector numbers) {
        // The result is positional: element i belongs to element i of numbers, and parseEa's slot
        // offsets rely on that. The cache is used only when every number hits; the first miss
        // sends the whole list to CAS. The calling thread blocks for up to 10 seconds. The method
        // returns null on timeout, on interrupt, on a response with the wrong count, or on a
        // failure that carries no response code.
        final Vector normalizedNumbers = new Vector();

        // Attempt satisfy the normalize request from the cache
        synchronized (cachedNormalizedNumbers) {
            for (int i = 0; i < numbers.size(); i++) {
                String num = (String)numbers.elementAt(i);
                Hashtable cachedNormalization = cachedNormalizedNumbers.get(num);
                if (cachedNormalization == null) {
                    AxLog.d("CasManager.normalizePhoneNumbers(): "
                            + "Number not in cache. "
                            + "number=%s\n",
                            num);
                    // At least one phone number was not cached. Try CAS.
                    break;
                }
                normalizedNumbers.add(cachedNormalization);
            }
        }

        // Return now if the requested phone numbers were all found in the
        // cache
        if (numbers.size() == normalizedNumbers.size()) {
            return normalizedNumbers;
        }

        // Submit the normalize request to the server
        AxLog.d("CasManager.normalizePhoneNumbers(): "
                + "One or more phone numbers were not in the cache, "
                + "use CAS for normalization.\n");

        // Clear the normalized number list since the same numbers will be
        // normalized again below
        normalizedNumbers.clear();

        // Create the object to use during wait/notify handling
        final Object signal = new Object();

        // Create the response listener to process the command result
        ICASResponseListener listener = new ICASResponseListener() {
            @Override
            public void commandResponseSuccess(CASResult result) {
                Vector responseNumbers = (Vector) result.get("phoneNumbers");

                // Entries are matched to requests by position, so a response with a different
                // count is not used. Nothing is added, and the caller gets null once woken.
                if (responseNumbers.size() != numbers.size()) {
                    AxLog.w("CasManager.normalizePhoneNumbers(): "
                            + "CAS did not return all normalized phone numbers. "
                            + "normalizedNumbers.size=%d "
                            + "numbers.size=%d\n",
                            responseNumbers.size(),
                            numbers.size());
                } else {
                    synchronized (cachedNormalizedNumbers) {
                        for (int i = 0; i < numbers.size(); i++) {
                            Hashtable normTable = (Hashtable) responseNumbers.elementAt(i);
                            normalizedNumbers.add(normTable);
                            String origNum = (String) numbers.elementAt(i);
                            // The cache key is the number exactly as sent. Entries are never
                            // removed, so a number keeps its first normalization for the life of
                            // the manager.
                            cachedNormalizedNumbers.put(origNum, normTable);
                        }
                    }
                }
                synchronized (signal) {
                    signal.notify();
                }
            }

            @Override
            public void commandResponseFail(CASException exception) {
                AxLog.w("CasManager.normalizePhoneNumbers(): "
                        + "CAS request to normalize phone numbers failed. "
                        + "exception=%s "
                        + "numbers=%s\n",
                        exception,
                        numbers);
                // If CAS returned a response but the number could not be
                // normalized, then just convert the number to a "normalized"
                // entry.
                if (exception.getResponseCode() != 0) {
                    AxLog.w("CasManager.normalizePhoneNumbers(): "
                            + "Treating numbers that failed CAS normalization "
                            + "as 'normalized'. "
                            + "numbers=%s\n",
                            numbers);
                    synchronized (cachedNormalizedNumbers) {
                        for (int i = 0; i < numbers.size(); i++) {
                            String number = (String) numbers.elementAt(i);
                            Hashtable<String, String> normalizedMap = new Hashtable<String, String>();

                            normalizedMap.put("phoneNumber", number);
                            normalizedMap.put("phoneNumberDisplay", number);

                            normalizedNumbers.add(normalizedMap);
                            cachedNormalizedNumbers.put(number, normalizedMap);
                        }
                    }
                }
                synchronized (signal) {
                    signal.notify();
                }
            }
        };

        // Create the command
        NormalizeCommand normalizeCommand = new NormalizeCommand();

        // Send the request and wait for the listener to be notified
        synchronized (signal) {
            // The request is sent while holding signal. A listener running on another thread
            // therefore cannot reach notify until wait has released the lock, so the wakeup cannot
            // fall between sending and waiting.
            normalizeCommand.normalize(AndroidSessionHost.getInstance(), listener, numbers);
            try {
                // Wait up to 10 seconds
                signal.wait(10000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it. The null return
                // makes parseEa discard the EA status for this response.
                Thread.currentThread().interrupt();
                return null;
            }
        }

        // This check also covers a timeout. If wait returned after 10 seconds without a notify,
        // the list is still empty and null is returned.
        if (normalizedNumbers.size() == numbers.size()) {
            AxLog.d("CasManager.normalizePhoneNumbers(): Normalized all numbers.\n");
            return normalizedNumbers;
        } else {
            AxLog.w("CasManager.normalizePhoneNumbers(): Failed to retrieve normalized phone numbers from CAS.\n");
            return null;
        }
    }

    /*
     * Maps a CHM value to the corresponding IM presence state,
     * or -1 if there is no mapping.
     */
    public static int imStateFromCHMValue(int chmStatus)
    {
        // Only CHM values 1, 2, 3, 4 and 6 have a mapping; any other value, such as 5, returns -1.
        int imStatus = -1;
        switch(chmStatus) {
            case 1 :
                imStatus = 0;
                break;
            case 2 :
                imStatus = 2;
                break;
            case 6 :
                imStatus = 3;
                break;
            case 4 :
                imStatus = 5;
                break;
            case 3 :
                imStatus = 11;
                break;
            default:
                break;
        }
        return imStatus;
    }

}
