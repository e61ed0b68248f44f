/*
 * Implements every CasObserver callback with an empty body, so a subclass can override only the
 * notifications it cares about and silently ignore the rest.
 */
package com.belneza.connect.cas;

import com.belneza.cas.network.CASException;

import java.util.Vector;

public class CasObserverImpl implements CasObserver {
    /**
     * Like every method in this class, it does nothing, so an override does not need to call
     * super.
     */
    @Override
    public void onUnheardVoicemailsChanged(int count) {
    }

    @Override
    public void onSetChmCompletedSuccessfully(int chm) {
    }

    @Override
    public void onSetChmFailed(String type, CASException exception) {
    }

    @Override
    public void onChmEnabledChanged(boolean enabled) {
    }

    @Override
    public void onChmChanged(int chm) {
    }

    @Override
    public void onSetEaCompletedSuccessfully(String primaryNumber, boolean allowed, Vector eaValues) {
    }

    @Override
    public void onSetEaFailed(String type, CASException exception) {
    }

    @Override
    public void onEaChanged(String primaryNumber, boolean allowed, Vector eaValues) {
    }

    @Override
    public void onExternalVmChanged(boolean exernalVm) {
    }

    @Override
    public void onAllowExternalAssignmentChanged(boolean allow) {
    }

    @Override
    public void onExtensionOnlyUserChanged(boolean extensionOnlyUser) {
    }

    /**
     * Errors reaching this default are dropped without logging, so a subclass that must react to
     * failures has to override it.
     */
    @Override
    public void onCasError(String type, Exception exception) {
    }

    /**
     * The completion and access-denied callbacks are also no-ops here; an observer that does not
     * override them receives no signal.
     */
    @Override
    public void onStatusCommandCompletedSuccessfully() {
    }

    @Override
    public void onMobileAccessNotAllowed() {
    }
}
