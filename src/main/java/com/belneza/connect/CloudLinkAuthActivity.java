package com.belneza.connect;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belneza.connect.CloudLink.CloudLinkHelper;
import com.belneza.connect.CloudLink.CloudLinkSystem;
import com.belneza.connect.CloudLink.CloudLinkToken;
import com.belneza.connect.util.LockManager;

/**
 * The CloudLink portal in a WebView: extra taskName 1 opens the sign-in page, 2 the change-password
 * page. The portal ends by redirecting to REDIRECT_URI with a code, which is traded for tokens.
 * The token (EMPTY when the user leaves first) is posted once to the CloudLinkHelper waiting on
 * the task's result lock.
 */
public class CloudLinkAuthActivity extends Activity {
	private static final String REDIRECT_URI = "belnezaconnect://cloudlink/auth";
	private static CloudLinkAuthActivity mInstance;

	private String mResultLock;
	private boolean mPosted;

	/**
	 * Non-null while the portal is open.
	 */
	public static CloudLinkAuthActivity getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		boolean changePassword = getIntent().getIntExtra("taskName", 1) == 2;
		mResultLock = changePassword ? LockManager.CLOUDLINK_CHANGE_PASSWORD_ON_PORTAL_RESULT_LOCK
				: LockManager.CLOUDLINK_AUTHENTICATE_ON_PORTAL_RESULT_LOCK;

		CloudLinkSystem system = CloudLinkSystem.getSystem();
		String url = Uri.parse(system.getAuthUrl() + (changePassword ? "/password" : "/authorize")).buildUpon()
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("client_id", system.getClientId())
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.build().toString();

		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(REDIRECT_URI)) {
					return false;
				}
				final String code = Uri.parse(url).getQueryParameter("code");
				new Thread(new Runnable() {
					public void run() {
						postResult(TextUtils.isEmpty(code) ? CloudLinkToken.EMPTY
								: CloudLinkHelper.getInstance(CloudLinkAuthActivity.this).getTokenFromAuthorizedCode(code));
						runOnUiThread(new Runnable() {
							public void run() {
								finish();
							}
						});
					}
				}).start();
				return true;
			}
		});
		setContentView(web);
		web.loadUrl(url);
	}

	private synchronized void postResult(CloudLinkToken token) {
		if (!mPosted) {
			mPosted = true;
			LockManager.notifyForResult(mResultLock, token);
		}
	}

	@Override
	protected void onDestroy() {
		postResult(CloudLinkToken.EMPTY);
		if (mInstance == this) {
			mInstance = null;
		}
		super.onDestroy();
	}
}
