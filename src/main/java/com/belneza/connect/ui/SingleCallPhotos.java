/*
 * Shows the avatars for the current call: one photo (big or small) or an overlapping row of
 * conference photos. setPartiesName is the entry point. It turns the party string into names and
 * calls resetPhotosArrayList to grow or shrink a pool of CircleImageWithText children. It then
 * binds each name and photo through ContactPhotoManager. resetPhotosArrayList keeps mPhotoList and
 * the children of mParentLayout the same length, picks big or small from the call UI state, and
 * calls updatePhotoSize. updatePhotoSize edits layout params at once but applies them on the
 * RADialer activity's UI thread. init, run by every constructor, must fill mUIState and the pixel
 * sizes before either method is used.
 */
package com.belneza.connect.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.R;
import com.belneza.connect.RADialer;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.contact.ContactPhotoManager;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.jni.configmgr.configMgr;

import java.util.ArrayList;

public class SingleCallPhotos extends FrameLayout{
    private FrameLayout mParentLayout;
    private Context mContext;
    /**
     * Mode values reported by getCurrentModePhoto; only updatePhotoSize changes the mode, and it
     * stays MODE_UNKNOWN while no photo has been laid out.
     */
    public static final int MODE_UNKNOWN = -1;
    public static final int MODE_SINGLE_BIG_PHOTO = 0;
    public static final int MODE_SINGLE_SMALL_PHOTO = 1;
    public static final int MODE_CONFERENCE_PHOTO = 2;

    private int mCurrentModePhoto= MODE_UNKNOWN;

    private int mPhotoWidth;
    private int mPhotoHeight;

    private int mPhotoSmallWidth;
    private int mPhotoSmallHeight;

    private int mPhotoConferenceWidth;
    private int mPhotoConferenceHeight;

    private int mPhotoMargin;
    /**
     * Holds the same CircleImageWithText views that were added to mParentLayout; in a conference,
     * index 0 is the local user and index i+1 is conference party i.
     */
    private ArrayList<CircleImageWithText> mPhotoList;
    /**
     * Last party string seen by setPartiesName; an identical string skips rebinding names and
     * photos.
     */
    private String mPartiesName;
    private CallControlUIState mUIState;

    public int getCurrentModePhoto() {
        return mCurrentModePhoto;
    }

    public SingleCallPhotos(Context context) {
        super(context);
        mPhotoList= new ArrayList<>();
        mContext = context;
        init();
    }

    public SingleCallPhotos(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPhotoList= new ArrayList<>();
        mContext = context;
        init();
    }

    public SingleCallPhotos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPhotoList= new ArrayList<>();
        mContext = context;
        init();
    }

    public SingleCallPhotos(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mPhotoList= new ArrayList<>();
        mContext = context;
        init();
    }

    /**
     * Makes the pool hold exactly neededPhotosNumber views, then reapplies size and border to all
     * of them, so it also refreshes sizes when the count is unchanged; e.g. going from 1 to 3 adds
     * two views to both the layout and the list.
     */
    private void resetPhotosArrayList(int neededPhotosNumber){
        int listSize = mPhotoList.size();

        if (listSize<neededPhotosNumber){
            for (; listSize<neededPhotosNumber; listSize++){
                CircleImageWithText circleImageWithText = new CircleImageWithText(mContext);
                mParentLayout.addView(circleImageWithText);

                // update pointer list
                mPhotoList.add(circleImageWithText);
            }
        }else if (listSize>neededPhotosNumber){
            // photos were brought to front in reverse order, so child 0 is the last photo in the list
            for (; listSize>neededPhotosNumber; listSize--){
                // Each pass removes one child and one list entry so both stay the same length;
                // going from 4 to 2 runs twice, dropping list indexes 3 then 2.
                mParentLayout.removeViewAt(0);
                mPhotoList.remove(listSize-1);
            }
        }

        // Prepare the size first
        boolean isActiveOutbound = mUIState.isActiveCallInOutboundState();
        boolean isRingingCall = mUIState.isCallRinging();

        // Big size is used while an outbound call is active or a call is ringing, small otherwise;
        // updatePhotoSize only uses this choice when there is a single photo.
        boolean isBigSize = (isActiveOutbound || isRingingCall) ? true : false;
        updatePhotoSize(isBigSize);

        int photoNum = mPhotoList.size();
        Resources res = getResources();
        // Border width and color are reapplied to every photo on each call, including views kept
        // from an earlier call.
        int width = res.getDimensionPixelSize(R.dimen.avatar_border_width);
        for(int i = 0; i < photoNum; i++) {
            mPhotoList.get(i).getCircleImageView().setBorderWidth(width);
            mPhotoList.get(i).getCircleImageView().setBorderColor(res.getColor(R.color.avatar_stroke_color));
        }
    }


    /**
     * With one photo it chooses the big or small single mode and zero margins. With several it
     * chooses conference mode and shifts photo i right by i * mPhotoMargin so the photos overlap;
     * e.g. 3 photos and a 20 px margin give left margins 0, 20 and 40. With an empty list nothing
     * changes, including the mode.
     */
    public void updatePhotoSize(boolean isBig){
        int photoNum = mPhotoList.size();
        if (photoNum==1){
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPhotoList.get(0).getLayoutParams();
            if (isBig){
                mCurrentModePhoto = MODE_SINGLE_BIG_PHOTO;
                params.width = mPhotoWidth;
                params.height = mPhotoHeight;
            }else{
                mCurrentModePhoto= MODE_SINGLE_SMALL_PHOTO;
                params.width = mPhotoSmallWidth;
                params.height = mPhotoSmallHeight;
            }
            params.setMargins(0, 0, 0, 0);

            final CircleImageWithText photoAndText = mPhotoList.get(0);
            // The params object is already changed here; setLayoutParams on the UI thread is what
            // makes the view relayout with it, and RADialer.getInstance() must not be null at this
            // point.
            RADialer.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoAndText.setLayoutParams(params);
                    photoAndText.setTextSizeByPhotoSize(mCurrentModePhoto == MODE_SINGLE_BIG_PHOTO);
                }
            });
        }else if(photoNum>1){
            mCurrentModePhoto = MODE_CONFERENCE_PHOTO;
            // Runs from the last photo to the first and brings each to front in that order, so
            // photo 0 (the local user in a conference) is drawn on top and the highest index
            // becomes child 0.
            for (int i = photoNum-1; i >= 0; i--){
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mPhotoList.get(i).getLayoutParams();
                params.width = mPhotoConferenceWidth;
                params.height = mPhotoConferenceHeight;
                params.setMargins((i) * mPhotoMargin, 0, 0, 0);
                final CircleImageWithText photoAndText = mPhotoList.get(i);
                RADialer.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoAndText.setLayoutParams(params);
                        photoAndText.setTextSizeByPhotoSize(false);
                        photoAndText.bringToFront();
                    }
                });
            }
        }
    }

    /**
     * Binds photos for the active call and returns the text to display. For an ad hoc conference
     * whose string has two or more comma-separated names, e.g. "Ann,Bob", it returns the
     * R.string.you text followed by ", Ann & Bob" and shows three photos. Otherwise it returns
     * partiesName unchanged with one photo. activeCall and partiesName must not be null.
     */
    public String setPartiesName(String partiesName){
        CcApi.callStateObject activeCall = mUIState.getActiveCall();
        String conferenceParties[] = null;
        String displayedNames = partiesName;
        boolean isAdhoc = false;

        if (activeCall.isConferenceActive && CallControlUIState.isAdhocConferenceNumber(activeCall.partyNumber)){

            String[] partiesString = partiesName.split(",");
            int length = partiesString.length;
            // An ad hoc string with a single name is not treated as a conference and falls through
            // to the one-photo path.
            isAdhoc = length>=2? true: false;
            if (isAdhoc){
                conferenceParties = partiesString;
                String partiesSeparator = " & ";
                String names = partiesName.replace(",",partiesSeparator);
                names = getResources().getString(R.string.you) + ", " + names;
                displayedNames = names;
            }
        }
        // Same parties as before: the photo count is kept, but size and border are recomputed,
        // since the call may have moved from ringing to connected.
        if (partiesName.equals(mPartiesName)) {
            resetPhotosArrayList(mPhotoList.size());
        }else{
            mPartiesName = partiesName;
            if (conferenceParties!=null && conferenceParties.length>1){
                // One extra slot is reserved at index 0 for the local user, ahead of the parties.
                resetPhotosArrayList(conferenceParties.length + 1);
                int i;
                // Add callerID by user name (Yourself)
                String selfName = configMgr.getSelfName();
                mPhotoList.get(0).setName(selfName);
                ContactPhotoManager.getInstance(mContext).bindPhoto(mPhotoList.get(0).getCircleImageView(), selfName);
                for (i = 0; i<conferenceParties.length; i++){
                    mPhotoList.get(i+1).setName(conferenceParties[i]);
                    ContactPhotoManager.getInstance(mContext).bindPhoto(mPhotoList.get(i + 1).getCircleImageView(), conferenceParties[i]);
                }
            } else{
                // Covers plain calls and ad hoc conferences with one name: one photo bound to the
                // whole party string.
                resetPhotosArrayList(1);
                mPhotoList.get(0).setName(partiesName);
                ContactPhotoManager.getInstance(mContext).bindPhoto(mPhotoList.get(0).getCircleImageView(), partiesName);
            }
        }
        return displayedNames;
    }

    /**
     * Reads the UI state and every pixel size once, so resource changes after construction are not
     * picked up.
     */
    private void init(){
        mUIState = RADialerUIEngine.getInstance().getUIState();
        // attachToRoot is true, so the inflated layout becomes a child of this view and the photo
        // container is looked up inside it.
        View rootLayout = LayoutInflater.from(mContext).inflate(R.layout.single_call_photos, this, true);
        mParentLayout = (FrameLayout)rootLayout.findViewById(R.id.call_photos_layout);

        mPhotoWidth = getResources().getDimensionPixelSize(R.dimen.in_coming_call_photo_width);
        mPhotoHeight = getResources().getDimensionPixelSize(R.dimen.in_coming_call_photo_height);

        mPhotoSmallWidth = getResources().getDimensionPixelSize(R.dimen.in_coming_call_photo_small_width);
        mPhotoSmallHeight = getResources().getDimensionPixelSize(R.dimen.in_coming_call_photo_small_height);

        mPhotoConferenceWidth = getResources().getDimensionPixelSize(R.dimen.avatar_width);
        mPhotoConferenceHeight = getResources().getDimensionPixelSize(R.dimen.avatar_height);

        mPhotoMargin = getResources().getDimensionPixelSize(R.dimen.call_photo_margin);

    }

}
