package com.belneza.connect;

import android.text.TextUtils;

import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.abc.AbcTicket;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.jni.configmgr.configParams;
import com.belneza.connect.jni.rastunnel.RASTunnel;
import com.belneza.connect.jni.transmgr.AbcTicketRsp;
import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.ExpiredPasswordDialog;
import com.belneza.connect.ui.UpdatePasswordDialog;

/**
 * Keeps the ticket fresh. A refresh runs on its own thread with RA_REFRESHING_TICKET at 1: it gets
 * a new ticket the way AuthenticateCAS does (CloudLink, ABC server or SMR), restarts the tunnel with
 * it, refreshes the CAS and XMPP tickets and sets an alarm for when the ticket needs renewal. A
 * rejected password opens the update password dialog and an expired one the expired password
 * dialog, with this helper as their listener; their Next opens the matching password screen.
 */
public class RefreshingTicketHelper implements UpdatePasswordDialog.DialogListener, ExpiredPasswordDialog.DialogListener {
	private static final long RETRY_MS = 60 * 1000;
	private static final long RENEW_BEFORE_EXPIRY_MS = 15 * 60 * 1000;

	private static RefreshingTicketHelper mInstance;

	private Thread mThread;
	private boolean mCanceled;

	public static synchronized RefreshingTicketHelper getInstance() {
		if (mInstance == null) {
			mInstance = new RefreshingTicketHelper();
		}
		return mInstance;
	}

	public synchronized boolean isRunning() {
		return mThread != null && mThread.isAlive();
	}

	/**
	 * Starts a refresh unless one is running; a running one that was canceled counts again.
	 */
	public synchronized void start() {
		mCanceled = false;
		if (isRunning()) {
			return;
		}
		configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_REFRESHING_TICKET, 1);
		mThread = new Thread(new Runnable() {
			public void run() {
				refresh();
			}
		}, "RefreshingTicket");
		mThread.start();
	}

	/**
	 * The running refresh's outcome is dropped (and with interrupt its blocking call stopped) until
	 * resume() or start().
	 */
	public synchronized void cancel(boolean interrupt) {
		mCanceled = true;
		if (interrupt && mThread != null) {
			mThread.interrupt();
		}
	}

	public void resume() {
		start();
	}

	public void scheduleAndRefreshTicket() {
		start();
	}

	/**
	 * On registration: the CAS and XMPP tickets are fetched again when marked as needed.
	 */
	public void quickRefreshTicket() {
		if (isRunning() || configMgr.isSMRNonTMT()
				|| configMgr.getIntValue(configMgr.RAConfigGroupCommon, configParams.RA_NEED_REFRESH_CAS_TICKET, 0) != 1) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				refreshCasTickets();
			}
		}).start();
	}

	/**
	 * On a push: a ticket due for renewal is refreshed first, otherwise the tunnel is started at once.
	 */
	public void checkTicketExpiredThenStartTunnel() {
		final String ticket = configMgr.isMTSystem() ? TransMgrApi.GetCert(TransMgrApi.eABCTicket) : null;
		if (configMgr.isMTSystem() && new AbcTicket(ticket).needsRenewal()) {
			start();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				startTunnel(ticket);
			}
		}).start();
	}

	private void refresh() {
		AbcTicketRsp rsp;
		boolean mt = configMgr.isMTSystem() && !configMgr.isSMRNonTMT();
		if (mt) {
			rsp = configMgr.isSupportCloudLink() ? CloudLinkHelper.getInstance().authenticate(false).getAbcTicketRspObject()
					: ProvisionHelper.getTicketFromABCServer();
		} else {
			rsp = TransMgrApi.GetABCTicket();
		}
		synchronized (this) {
			if (mCanceled) {
				return;
			}
		}
		String ticket = rsp == null ? null : rsp.getTicket();
		int code = rsp == null ? -1 : rsp.getCode();
		AxLog.d("RefreshingTicketHelper.refresh() code=" + code);
		if (code == AbcTicketRsp.CasReturnCode_AuthFail || code == AbcTicketRsp.CasReturnCode_NeedCredential) {
			UpdatePasswordDialog.getInstance().show(this, UpdatePasswordDialog.ALERT_MODE_AUTO, RADialerApp.theApp);
			return;
		}
		if (code == AbcTicketRsp.CasReturnCode_PasswordExpired) {
			ExpiredPasswordDialog.getInstance().setAddress(ticket);
			ExpiredPasswordDialog.getInstance().show(this, ExpiredPasswordDialog.ALERT_MODE_AUTO, RADialerApp.theApp);
			return;
		}
		configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_REFRESHING_TICKET, 0);
		if (code != AbcTicketRsp.CasReturnCode_Ok || TextUtils.isEmpty(ticket)) {
			schedule(System.currentTimeMillis() + RETRY_MS);
			return;
		}
		if (mt) {
			TransMgrApi.SaveCert(TransMgrApi.eABCTicket, ticket);
			refreshCasTickets();
		}
		startTunnel(mt ? ticket : null);
		long renewAt = new AbcTicket(ticket).getExpiryMilliSeconds() - RENEW_BEFORE_EXPIRY_MS;
		if (renewAt > System.currentTimeMillis()) {
			schedule(renewAt);
		}
	}

	private static void refreshCasTickets() {
		configMgr.setIntValue(configMgr.RAConfigGroupCommon, configParams.RA_NEED_REFRESH_CAS_TICKET, 0);
		TransMgrApi.GetABCTicket();
		TransMgrApi.UadAuthTicket();
	}

	/**
	 * With a ticket the tunnel starts with it, without one with the saved password.
	 */
	private static void startTunnel(String ticket) {
		RASTunnel tunnel = new RASTunnel();
		if (!tunnel.IsTunnelConnected()) {
			int result = ticket != null ? tunnel.StartTunnelWithTicket(ticket) : tunnel.StartTunnelWithPassword(null);
			AxLog.d("RefreshingTicketHelper.startTunnel() result=" + result);
		}
	}

	private static void schedule(long time) {
		if (RegisterService.getService() != null) {
			RegisterService.getService().getAlarmManager().setBroastcastAlarm(AlarmListener.REFRESHING_TICKET_ACTION, time);
		}
	}

	private static void openScreen(int screenId) {
		RADialer activity = RADialer.getInstance();
		if (activity != null) {
			activity.openScreen(screenId);
		}
	}

	@Override
	public void onUpdateDialogActionNext() {
		openScreen(ScreenManager.SETTING_UPDATE_PASSWORD_SCREEN);
	}

	@Override
	public void onUpdateDialogActionClose() {
		UpdatePasswordDialog.getInstance().setUpdating(false);
	}

	@Override
	public void onExpiredDialogActionNext() {
		openScreen(ScreenManager.SETTING_EXPIRED_PASSWORD_SCREEN);
	}

	@Override
	public void onExpiredDialogActionClose() {
		ExpiredPasswordDialog.getInstance().setChanging(false);
	}
}
