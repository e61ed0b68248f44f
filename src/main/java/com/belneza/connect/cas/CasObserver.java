/*
 * Declares fourteen callbacks for status changes, the outcomes of set operations, and errors.
 * Implementers must define all fourteen, or else extend CasObserverImpl.
 */
package com.belneza.connect.cas;

import com.belneza.cas.network.CASException;

import java.util.Vector;

public interface CasObserver {
    void onUnheardVoicemailsChanged(int count);
    void onSetChmCompletedSuccessfully(int chm);
    /**
     * Failure callbacks pass a type string together with the exception, while onCasError accepts
     * any Exception.
     */
    void onSetChmFailed(String type, CASException exception);
    void onChmEnabledChanged(boolean enabled);
    void onChmChanged(int chm);
    void onSetEaCompletedSuccessfully(String primaryNumber, boolean allowed, Vector eaValues);
    void onSetEaFailed(String type, CASException exception);
    void onEaChanged(String primaryNumber, boolean allowed, Vector eaValues);
    void onExternalVmChanged(boolean exernalVm);
    void onAllowExternalAssignmentChanged(boolean allow);
    void onExtensionOnlyUserChanged(boolean extensionOnlyUser);
    void onCasError(String type, Exception exception);
    void onStatusCommandCompletedSuccessfully();
    void onMobileAccessNotAllowed();
}
