/*
 * Shows a contact card as an overlay above the main screen, inside a two-page vertical pager whose
 * first page is empty. Swiping to the empty page, tapping the padding above the card, or tapping
 * the close view each ask ScreenManager to hide the overlay. updateData loads a contact into the
 * embedded DetailContactApartScreen and slides the pager in. runHalfScreenToFullScreenAnimation
 * expands the card by removing the top padding, and callInsideScreensOnPause pauses the inner
 * screen and restores the half-height layout. The public methods use views found in
 * onCreateContentView, so the content view must exist first.
 */
package com.belneza.connect.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.DetailContactApartScreen;
import com.belneza.connect.ui.VerticalViewPager;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class OverlayDetailContactScreen extends RADialerMainScreenAbstract {

    /**
     * Pager indices: the card sits at index 1, so the empty page at index 0 lies above it and
     * reaching it by swipe dismisses the overlay.
     */
    private static final int PAGE_CONTACT_CARD = 1;
    private static final int PAGE_EMPTY = 0;
    private View mCloseView;
    private View mHeaderView;
    private ContactCardAdapter mContactCardAdapter;
    private View mTopPaddingView;
    private VerticalViewPager mViewPager;
    private DetailContactApartScreen mDetailContactApartScreen;

    /**
     * Creates the screen and hands screenParam to the base class through packInitParams.
     */
    public static OverlayDetailContactScreen newInstance(int screenParam) {
        OverlayDetailContactScreen screen = new OverlayDetailContactScreen();
        screen.packInitParams(screenParam);
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AxLog.d("OverlayDetailContactScreen.onCreateView() \n");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void loadHeader(){
        // The header built here is then hidden by refreshActionBarContent, leaving only the
        // overlay's own header_view.
        super.createHeader(-1);
    }
    
    @Override
    public void refreshActionBarContent(){
        mHeaderLayout.setVisibility(View.GONE);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AxLog.d("OverlayDetailContactScreen.onCreateContentView() \n");
        // Kept in mRootView because the adapter looks its pages up in this inflated layout.
        mRootView = inflater.inflate(R.layout.overlay_contact_card_layout, container, false);
        mViewPager = (VerticalViewPager) mRootView.findViewById(R.id.viewpager);
        mCloseView = mRootView.findViewById(R.id.img_close);
        mHeaderView = mRootView.findViewById(R.id.header_view);
        mTopPaddingView = mRootView.findViewById(R.id.top_padding_view);
        mDetailContactApartScreen = (DetailContactApartScreen) mRootView
                .findViewById(R.id.page_contact_card);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Landing on the empty page means the card was swiped away; the overlay is hidden
                // and the pager snaps back to the card so the next showing starts on it.
                if (position == PAGE_EMPTY) {
                    ScreenManager.getInstance().hideOverlayDetailContact();
                    mViewPager.setCurrentItem(PAGE_CONTACT_CARD);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTopPaddingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenManager.getInstance().hideOverlayDetailContact();
                // After hiding, a PeopleScreen whose filter type is 1 gets onResume called again
                // so it refreshes.
                if (mContext.getCurrentPage() instanceof PeopleScreen && RADialerUIEngine
                        .getInstance().getCurrentPeopleFilterType() == 1) {
                    mContext.getCurrentPage().onResume();
                }
            }
        });

        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenManager.getInstance().hideOverlayDetailContact();
            }
        });

        mContactCardAdapter = new ContactCardAdapter();
        mViewPager.setAdapter(mContactCardAdapter);
        // Must follow setAdapter: ViewPager ignores setCurrentItem while it has no adapter, and
        // the pager would otherwise open on the empty page.
        mViewPager.setCurrentItem(PAGE_CONTACT_CARD);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AxLog.d("OverlayDetailContactScreen.onResume() \n");

    }

    public void setViewPagerVisible() {
        mViewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Creates no views; instantiateItem returns the two pages already present in the inflated
     * layout, so the pager only positions them.
     */
    private class ContactCardAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its own view.
            return view == (View) o;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            switch (position) {
                case PAGE_EMPTY:
                    return mRootView.findViewById(R.id.page_empty);
                case PAGE_CONTACT_CARD:
                    return mRootView.findViewById(R.id.page_contact_card);
            }
            // Unreachable for valid positions, since getCount limits them to 0 and 1.
            return null;
        }
    }

    /**
     * A null listener leaves any previously set item click listener in place; the inner screen is
     * resumed after the data and entry animation are set.
     */
    public void updateData(Bundle bundle, AdapterView.OnItemClickListener listClickListener) {
        mDetailContactApartScreen.updateBundle(bundle);
        if(null != listClickListener) {
            mDetailContactApartScreen.setListContactItemClick(listClickListener);
        }
        Animation inAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom__to_top_in_enter);
        mViewPager.startAnimation(inAnimation);
        mDetailContactApartScreen.onResume();
    }

    public void runHalfScreenToFullScreenAnimation() {
        // Runs only in the half-screen state, so a second call does not replay the animation.
        if (mTopPaddingView.getVisibility() == View.VISIBLE) {
            // Show CloseButton
            mHeaderView.setVisibility(View.VISIBLE);
            mCloseView.setVisibility(View.VISIBLE);
            mTopPaddingView.setVisibility(View.GONE);

            // Absolute pixel deltas; getHeight still returns the last laid-out height although the
            // padding was just set GONE, so with a 400 px padding the pager starts 400 px down and
            // rises to 1 px over 500 ms, seeming to move from its half-screen spot to the top.
            TranslateAnimation animation = new TranslateAnimation(1, 1,
                    mTopPaddingView.getHeight(), 1);
            animation.setDuration(500);
            mViewPager.startAnimation(animation);

            Animation alphaAnimation = AnimationUtils.loadAnimation(mContext,
                    R.anim.top_to_bottom_in_enter);
            mHeaderView.startAnimation(alphaAnimation);
        }

    }

    /**
     * Puts the views back in the half-screen state, which re-enables
     * runHalfScreenToFullScreenAnimation for the next showing.
     */
    public void callInsideScreensOnPause() {
        if (mDetailContactApartScreen != null) {
            mDetailContactApartScreen.onPause();
            // Hide close button
            mHeaderView.setVisibility(View.INVISIBLE);
            mCloseView.setVisibility(View.GONE);
            mTopPaddingView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Forwards the header refresh to the inner screen only when it has been found.
     */
    public void refreshInsideScreenHeader() {
        if (mDetailContactApartScreen != null) {
            mDetailContactApartScreen.refreshHeader();
        }
    }
}
