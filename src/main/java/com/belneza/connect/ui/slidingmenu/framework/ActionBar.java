/*
 * A RelativeLayout used as the top bar. When built with a layout resource id, it inflates that
 * layout into itself and keeps its primary title view. Callers then look up child views by id to
 * set text, visibility, backgrounds and click actions. Each click-wiring method wraps a
 * MenuCallBack in a click listener, and three of the four also make the target view visible, so
 * such an item shows once a callback is supplied. Text given as a string resource id is resolved
 * through RegisterService.getService(), except in setMenuTextAndCallBack, where the TextView
 * resolves it.
 */
package com.belneza.connect.ui.slidingmenu.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belneza.connect.R;
import com.belneza.connect.RegisterService;

/**
 * Custom View to build up the top actionbar
 *
 */
public class ActionBar extends RelativeLayout {

    /**
     * Abstract Callback for the menu items
     *
     */
   public interface MenuCallBack {
        /**
         * Invoked from a click listener, so it runs on the UI thread each time the wired view is
         * clicked.
         */
        void doAction();
   }

    /**
     * Stays null unless init inflated a layout, and while null both setPrimaryTitle overloads do
     * nothing.
     */
    private TextView mPrimaryTitle;
    private Context mContext;
    /**
     * Left at zero by every constructor except the (Context, int) one, so only that one leads init
     * to inflate a layout.
     */
    private int mResourceId;
    public ActionBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mContext = context;
        init();
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * The only constructor that sets mResourceId before init. The XML-style constructors run init
     * with it still zero, so nothing is inflated and no title view is found.
     */
    public ActionBar(Context context, int resId) {
        super(context);
        mContext = context;
        mResourceId = resId;
        init();
    }

    /**
     * Init method for the view
     */
    private void init() {
        if(mResourceId > 0) {
            // attachToRoot is true, so inflate returns this bar itself, and the title lookup
            // searches its newly added children.
            View mainLayout = LayoutInflater.from(mContext).inflate(mResourceId, this,true);
            mPrimaryTitle = (TextView) mainLayout.findViewById(R.id.tv_primary_title);
        }
    }

    public void setPrimaryTitle(int resId) {
        // Ignored when there is no title view, when resId is -1, or when the service is not
        // available. In each case the previous text stays.
        if(mPrimaryTitle != null && resId != -1 && RegisterService.getService() != null) {
            mPrimaryTitle.setText(RegisterService.getService().getString(resId));
        }

    }

    public void setPrimaryTitle(String title) {
        // A null title leaves the current text in place.
        if(mPrimaryTitle != null && title != null) {
            mPrimaryTitle.setText(title);
        }
    }

    /**
     * With this method you will assing a listener to the menu item
     * @param viewId id that you set as a click listener
     * @param callBack the callback that will be called
     */
    public void setMenuButtonCallBack(int viewId, final MenuCallBack callBack) {
            // With a null callback nothing changes, so the item keeps the visibility it had in the
            // layout.
            if(callBack != null) {
                View mainView = findViewById(viewId);
                if(mainView != null) {
                    mainView.setVisibility(View.VISIBLE);
                    mainView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            callBack.doAction();
                        }
                    });
                }

            }

    }

    /**
     * With this method you will assing a listener to the menu item
     * @param viewId id that you set as a click listener
     * @param callBack the callback that will be called
     * @param bgRes background resource
     */
    public void setMenuBackgroundAndCallBack(int viewId, int bgRes, final MenuCallBack callBack) {
        if(callBack != null) {
            // The cast requires viewId to name a RelativeLayout; any other view type throws
            // ClassCastException.
            RelativeLayout layoutToModify = (RelativeLayout) findViewById(viewId);
            if(layoutToModify != null) {
                layoutToModify.setVisibility(View.VISIBLE);
                // Only the first child gets the background, while the whole container takes the
                // click.
                if(layoutToModify.getChildCount() > 0) {
                    View view = layoutToModify.getChildAt(0);
                    view.setBackgroundResource(bgRes);
                }
                layoutToModify.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        callBack.doAction();
                    }
                });
            }

        }

    }


    public void setTextViewText(int resId, String text) {
        View view = findViewById(resId);
        // instanceof is false for null as well, so a missing id or a view that is not a TextView
        // is silently skipped.
        if(view instanceof  TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setNumberNotification(int resId) {

    }

    public void setTextViewText(int resId, int textId) {
        View view = findViewById(resId);
        if(view instanceof  TextView) {
            // Resolves textId through RegisterService.getService(), so the service must exist when
            // this is called.
            String text = RegisterService.getService().getString(textId);
            ((TextView) view).setText(text);
        }
    }

    /**
     *
     * @param viewId
     * @param text
     * @param callBack
     */
    public void setMenuTextAndCallBack(int viewId, int text,final MenuCallBack callBack) {
        if(callBack != null) {
            TextView mainView = (TextView) findViewById(viewId);
            if(mainView != null) {
                mainView.setVisibility(VISIBLE);
                // text is a string resource id, which TextView.setText(int) resolves.
                mainView.setText(text);
                mainView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBack.doAction();
                    }
                });
            }
        }
    }

    /**
     * Method to set listener to a simple linear layout
     * @param viewId
     * @param callback
     */
    public LinearLayout setMenuLinearLayout(int viewId, final MenuCallBack callback) {
        // The layout is returned whether or not a listener was attached, so callers can keep
        // configuring it.
        LinearLayout layout = (LinearLayout) findViewById(viewId);
        if(callback != null) {
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.doAction();
                }
            });
        }
        return layout;
    }


    /**
     * visibility takes View.VISIBLE, INVISIBLE or GONE. An id that is not found is ignored.
     */
    public void setVisibleChildView(int viewId, int visibility){
        View child = findViewById(viewId);
        if(child != null) {
            child.setVisibility(visibility);
        }

    }


    /**
     * Returns the bar itself rather than the window's top view, so calls to getRootView on this
     * bar stay within it.
     */
    @Override
    public View getRootView() {
        return this;
    }

}
