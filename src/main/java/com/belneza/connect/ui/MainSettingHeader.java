/*
 * A header for the main settings screen that shows the user's name, ID, formatted DID number and
 * availability state, plus a back control. refresh reads the identity values from configMgr and
 * then asks the owning MainSettingScreen to update the state, so setMainSettingScreen must be
 * called before refresh or before the state label is tapped. updateChm picks the state label's
 * background and text from the availability entry for the current value, from optional per-state
 * custom texts and from a line count. Tapping the state label opens an availability popup when
 * registered. Picking an entry either opens the custom status screen or sends the new value
 * through CasManager.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.connect.AvailabilityList;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RegisterService;
import com.belneza.connect.cas.CasManager;
import com.belneza.connect.contact.util.PhoneNumberUtils;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.menuscreen.MainSettingScreen;

import java.util.List;

public class MainSettingHeader extends RelativeLayout implements View.OnClickListener{

    private Context mContext;

    private FontTextView mUserNameTextView;
    private FontTextView mUserIdTextView;
    private FontTextView mUserDIDTextView;
    private TextView mStateTextView;
    private View mViewBack;

    /**
     * Can stay null if PresenceUIEngine did not exist at construction; updateChm fetches it again
     * when needed.
     */
    private PeUIBuddy mSelfPresence;
    
    private MainSettingScreen mMainSettingScreen;
    public MainSettingHeader( Context context, AttributeSet attrs, int defStyle, int styleResid ) {
        super(context, attrs, defStyle, styleResid);
        mContext = context;
        init();
    }

    public MainSettingHeader( Context context ) {
        super(context);
        mContext = context;
        init();
    }
    
    public MainSettingHeader( Context context, AttributeSet attrs ) {
        super(context, attrs);
        mContext = context;
        init();
    }
    
    public MainSettingHeader( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public void setMainSettingScreen(MainSettingScreen mainSetting){
    	mMainSettingScreen = mainSetting;
    }

    private void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.main_setting_header, this, true);
        mUserNameTextView = (FontTextView)view.findViewById(R.id.main_setting_self_name);
        mUserIdTextView = (FontTextView)view.findViewById(R.id.main_setting_self_id);
        mUserDIDTextView = (FontTextView)view.findViewById(R.id.main_setting_self_did_number);
        mStateTextView = (TextView)view.findViewById(R.id.main_setting_self_state);
        mViewBack = view.findViewById(R.id.main_setting_view_back);
        // Only the label is hidden; its click listener is still attached, and
        // displayAvailibilityPopup returns early under the same condition.
        if(configMgr.isCASNeedHidden()){
        	mStateTextView.setVisibility(View.GONE);
        }
        mStateTextView.setOnClickListener(this);
        mViewBack.setOnClickListener(this);
        if(null != PresenceUIEngine.getInstance()){
           mSelfPresence = PresenceUIEngine.getInstance().getSelfPresence();
        }
    }
    

    public void refresh() {

        String userName = configMgr.getSelfName();
        String userId = configMgr.getSelfUserID();
        String isoCode = configMgr.getCountryCode();
        String did = configMgr.getSelfUserDIDNumber();
        // The label shows the DID formatted with the configured country code and is hidden when
        // the raw DID is empty.
        String formattedDid = PhoneNumberUtils.getIntenationalFormatDID(did, isoCode);
        mUserNameTextView.setText(userName);
        mUserIdTextView.setText(userId);
        mUserDIDTextView.setText(formattedDid);
        mUserDIDTextView.setVisibility(TextUtils.isEmpty(did)? View.GONE:View.VISIBLE);
        // Throws NullPointerException if setMainSettingScreen has not been called yet.
        mMainSettingScreen.updateChm();
    }

    /**
     * currentCHm selects the availability entry. Entry casValue - 1 of lCHm, when present,
     * supplies custom text for that state. numLines picks the badge color for casValue 5.
     */
    public void updateChm(int currentCHm, List lCHm,Integer numLines) {
		// Without the presence engine, the label is left exactly as it was.
		if(null == PresenceUIEngine.getInstance()){
	      return;
	    }
		if(mSelfPresence == null){
			mSelfPresence = PresenceUIEngine.getInstance().getSelfPresence();
		}
		boolean isPresence = false;
		boolean isAvailable = false;
		boolean isBusy = false;
		boolean isDND = false;
		boolean isAway = false;
		boolean isOffline = false;
		
		AvailabilityList.Availability availability = AvailabilityList.getInstance().getAvailabilityInfo(currentCHm);
		// The flags mark which of casValue 1 to 6 is current; at most one of them is true.
		isPresence = availability.casValue == 5;
		isAvailable = availability.casValue == 1;
		isBusy = availability.casValue == 2;
		isDND = availability.casValue == 3;
		isAway = availability.casValue == 4;
		isOffline = availability.casValue == 6 ; 
			
		if ( configMgr.isSupportPresenceIM() ) {
			 // With presence IM supported, casValue 5 takes its image and note from the self
			 // presence. Every other value uses the availability entry's image and description.
			 mStateTextView.setBackgroundResource(isPresence ? mSelfPresence.stateImage() : availability.imageSquareId);
			mStateTextView.setText(availability.getDescriptionText(mContext));
			 mStateTextView.setText(isPresence ? mSelfPresence.getNote() : availability.getDescriptionText(mContext));
		}else {
			// A null list falls through to the plain image and description in the else branch.
			if(null != lCHm){
				mStateTextView.setBackgroundResource(availability.imageSquareId);
				mStateTextView.setText(availability.getDescriptionText(mContext));
				// When not registered, the plain state stays shown and no custom text is applied.
				if(!CcApi.getInstance().isRegistered()){
					mStateTextView.setBackgroundResource(availability.imageSquareId);
					mStateTextView.setText(availability.getDescriptionText(mContext));
					return;
				}
	
		    	 // Only entry casValue - 1 sets the text. A shorter list leaves the plain state
		    	 // description set above.
		    	 for(int i=0; i<lCHm.size(); i++){
		    		 String chm = lCHm.get(i).toString();
					 // An entry counts as custom text unless it is empty or the literal string
					 // "null". For example, with lCHm ["", "In meeting"] and casValue 2, index 1
					 // hits case 2 and shows "In meeting"; with casValue 1, entry "" falls back to
					 // the description.
					 boolean hasChm = !(chm.isEmpty() || chm.equals("null"));
					  // A case whose state does not match writes nothing
					  switch(i+1){
					  case 1:
						   if(isAvailable == true){
							   mStateTextView.setBackgroundResource(availability.imageSquareId);
								mStateTextView.setText(hasChm?chm:availability.getDescriptionText(mContext));
								break;
						   }
						   break;
					  case 2:
						   if(isBusy == true){
						      mStateTextView.setBackgroundResource(availability.imageSquareId);
							  mStateTextView.setText(hasChm?chm:availability.getDescriptionText(mContext));
							  break;
						   }
						   break;
					  case 3:
						   if(isDND == true){
							  mStateTextView.setBackgroundResource(availability.imageSquareId);
							  mStateTextView.setText(hasChm?chm:availability.getDescriptionText(mContext));
							  break;
						   }
						   break;
					  case 4:
						   if(isAway == true){
							  mStateTextView.setBackgroundResource(availability.imageSquareId);
							  mStateTextView.setText(hasChm?chm:availability.getDescriptionText(mContext));
							  break;
						   }
						   break;
					  case 5:
						   if(isPresence == true){
								// One, two or three lines give a green, yellow or red background.
								// Any other count keeps the image set before the loop. The text is
								// empty when there is no custom text.
								if(numLines == 1){
										mStateTextView.setBackgroundResource(R.color.green);
									}else if(numLines == 2){
										mStateTextView.setBackgroundResource(R.color.yellow);
									}else if(numLines == 3){
										mStateTextView.setBackgroundResource(R.color.red);
									}
								 mStateTextView.setText(hasChm?chm:"");
								 break;
						   }
						   break;
						   
					  case 6:
						   if (isOffline == true){
							   mStateTextView.setBackgroundResource(availability.imageSquareId);
							   mStateTextView.setText(hasChm?chm:availability.getDescriptionText(mContext));
						   }
					  }
			    	}
			}else {
				mStateTextView.setBackgroundResource(availability.imageSquareId);
				mStateTextView.setText(availability.getDescriptionText(mContext));
			}
		}
	}
    
    
    
    @Override
    public void onClick( View v ) {
        int id = v.getId();
        switch ( id ) {
            case R.id.main_setting_self_state:
                CcApi ccApi = CcApi.getInstance();
                // A missing CcApi instance counts as not registered, so the user sees the
                // no-connection toast.
                boolean isRegistered = ccApi != null && ccApi.isRegistered();
                if (isRegistered){
                	// When configMgr reports a CAS issue, the report dialog is shown instead of
                	// the popup.
                	if(configMgr.isCASIssue()){
                		RegisterService.getService().getSendMailManager().showDialogReportCasIssue(RADialer.getInstance(), 3, 3);
                		return;
                	}
                	displayAvailibilityPopup();
            	}else{
            		Toast.makeText(mContext, R.string.no_connection_to_server ,Toast.LENGTH_SHORT).show();
            	}
                break;
            case R.id.main_setting_view_back:
                ScreenManager.getInstance().backToPreviousScreen();
                break;
        }
    }

    private void displayAvailibilityPopup(){
    	if(configMgr.isCASNeedHidden()){
    		return;
    	}
        ListView listView = mMainSettingScreen.createAvailabilityPopupMenu();
        Resources resources = mContext.getResources();
        int screenWidth = mMainSettingScreen.getDeviceScreenWidth();

        // Fixed popup width of 219 dp. For example, at density 3 that is 657 px, and on a 1080 px
        // screen x becomes (1080 - 657) / 2 = 211.
        int popupWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 219f, resources.getDisplayMetrics());
        int[] loc = new int[2];
        mStateTextView.getLocationOnScreen(loc);
        // The popup's top starts at the state label's on-screen top and is then pushed down by a
        // margin dimension.
        int y = loc[1];
        // center the availability list horizontally on the screen
        int x = (screenWidth - popupWidth) / 2;
        y += resources.getDimensionPixelOffset(R.dimen.availabilite_popup_setting_margin_top);
        mMainSettingScreen.showPopupMenu(listView, x, y, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMainSettingScreen.dismissPopupMenu();
                // List position p reads entry p + 1 of the availability array, so the first row
                // uses entry 1.
                AvailabilityList.Availability availability = AvailabilityList.getInstance().getAvailibilityList()[position+1];
                // casValue 5 opens the custom status screen instead of changing state. Any other
                // value first tells the screen a change is starting, then sends the value to
                // CasManager.
                if(availability.casValue==5){
                	RADialer.getInstance().openScreen(ScreenManager.CUSTOM_STATUS_SCREEN);
                }else{
                	mMainSettingScreen.onCHMChanging();
                	CasManager.getInstance().setChm(availability.casValue);
                }
            }
        });
    }
    
}
