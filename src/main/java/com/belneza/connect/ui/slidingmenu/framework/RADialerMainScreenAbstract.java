package com.belneza.connect.ui.slidingmenu.framework;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belneza.connect.AvailabilityList;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.manager.ScreenManager;

/**
 * Screen with a header (action bar or a screen's own header view), the content built by
 * onCreateContentView, and a shadow under the header. Hooks run in this order when the view is
 * built: loadHeader, onCreateContentView, loadHeaderShadow, refreshActionBarContent.
 */
public abstract class RADialerMainScreenAbstract extends RADialerScreenAbstract {

    protected View mRootView;
    protected RADialer mContext;
    protected ActionBar mActionBar;
    protected ViewGroup mHeaderLayout;
    protected FrameLayout mHeaderShadowFrame;
    protected PopupWindow mPopup;
    protected int mDeviceScreenHeight;
    protected int mDeviceScreenWidth;
    protected int mNotificationBarHeight;

    /** Dialog that tells the user about the network state; closed when the screen pauses. */
    public static class NetworkStatusDialog extends Dialog {
        public NetworkStatusDialog(Context context) {
            super(context);
        }
    }

    public abstract void loadHeader();

    public abstract void refreshActionBarContent();

    protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** Default: the shadow shows right under the header. */
    protected void loadHeaderShadow() {
        loadHeaderShadowWithParams(true, 0, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (RADialer) context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDeviceScreenHeight = metrics.heightPixels;
        mDeviceScreenWidth = metrics.widthPixels;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        mNotificationBarHeight = resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPopup == null) {
            mPopup = new PopupWindow(mContext);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opaque, so a screen covers the layouts behind it.
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.white);
        mHeaderLayout = new FrameLayout(mContext);
        root.addView(mHeaderLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout body = new FrameLayout(mContext);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        loadHeader();
        View content = onCreateContentView(inflater, body, savedInstanceState);
        if (content != null && content.getParent() == null) {
            body.addView(content);
        }
        mHeaderShadowFrame = new FrameLayout(mContext);
        mHeaderShadowFrame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x40000000, Color.TRANSPARENT}));
        body.addView(mHeaderShadowFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(4), Gravity.TOP));
        loadHeaderShadow();
        refreshActionBarContent();
        return root;
    }

    /**
     * Puts the header in mHeaderLayout: an ActionBar built from the layout, or nothing for -1
     * (the screen then hides the header or adds its own view).
     */
    protected void createHeader(int layoutId) {
        mHeaderLayout.removeAllViews();
        mActionBar = null;
        if (layoutId > 0) {
            mActionBar = new ActionBar(mContext, layoutId);
            mHeaderLayout.addView(mActionBar);
        }
    }

    /**
     * Shows or hides the shadow under the header; offsetTop moves it down, height 0 keeps 4 dp.
     */
    protected void loadHeaderShadowWithParams(boolean isShown, int offsetTop, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHeaderShadowFrame.getLayoutParams();
        params.topMargin = offsetTop;
        params.height = height > 0 ? height : dp(4);
        mHeaderShadowFrame.setLayoutParams(params);
        mHeaderShadowFrame.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    /** A disabled header takes no clicks. */
    protected void disableHeader(boolean disable) {
        setEnabledAll(mHeaderLayout, !disable);
    }

    private void setEnabledAll(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledAll(group.getChildAt(i), enabled);
            }
        }
    }

    /** The back icon of the common header. */
    protected void setIconBackAction(ActionBar.MenuCallBack callBack) {
        if (mActionBar != null) {
            mActionBar.setMenuButtonCallBack(R.id.img_previous, callBack);
        }
    }

    /** False when there is no screen to go back to. */
    public boolean backToPreviousScreen() {
        return ScreenManager.getInstance().backToPreviousScreen();
    }

    public int getDeviceScreenWidth() {
        return mDeviceScreenWidth;
    }

    /** Right-aligned menu 10 dp from the screen edge, paddingHeight from the top. */
    public void showPopupMenu(ListView menuView, int paddingHeight, boolean touchable) {
        showPopupMenu(menuView, mDeviceScreenWidth - dp(219) - dp(10), paddingHeight, touchable);
    }

    /**
     * Shows the menu at x, y. A non-touchable call on a showing menu closes it first; a touchable
     * call only acts when a menu is showing.
     */
    public void showPopupMenu(ListView menuView, int x, int y, boolean touchable) {
        if (mPopup.isShowing()) {
            if (!touchable) {
                mPopup.dismiss();
            }
        } else if (touchable) {
            return;
        }
        menuView.setBackgroundColor(Color.GRAY);
        menuView.setScrollingCacheEnabled(false);
        menuView.setScrollbarFadingEnabled(false);
        mPopup.dismiss();

        int height = (dp(48) + 1) * menuView.getAdapter().getCount();
        int available = mDeviceScreenHeight - y;
        if (height > available) {
            height = available;
        }
        mPopup.setBackgroundDrawable(new BitmapDrawable());
        mPopup.setContentView(menuView);
        mPopup.setWidth(dp(219));
        mPopup.setHeight(height);
        mPopup.setFocusable(true);
        View anchor = getView() != null ? getView() : mContext.getWindow().getDecorView();
        mPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        DialogManager.getInstance().addPopUp(mPopup);
    }

    public void dismissPopupMenu() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    /** The availabilities without "offline": row n is AvailabilityList entry n + 1. */
    public ListView createAvailabilityPopupMenu() {
        ListView listView = new ListView(mContext);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        PopupMenuAdapter adapter = new PopupMenuAdapter(mContext, android.R.layout.simple_expandable_list_item_1,
                android.R.id.text1, AvailabilityList.getInstance().getAvailibilityNames(mContext));
        adapter.setImages(AvailabilityList.getInstance().getAvailibilityImages());
        listView.setAdapter(adapter);
        return listView;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
