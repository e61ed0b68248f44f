/*
 * Twelve-key dialer screen: key buttons feed synthetic key events into a digits field, play a
 * short tone and vibrate, and the dial button hands the collected number to the UI engine as an
 * audio or video call. The engine references are fetched in onCreate and the views are wired in
 * onCreateContentView. The screen adds itself as a dialer and register observer in onResume and
 * removes itself in onPause. Text changes toggle the delete button, while resume and call-state
 * callbacks refresh the call-using icon and contacts button through updateDialerMode. A clipboard
 * dialog, opened by long press or double tap on the field, offers cut, copy and a paste that keeps
 * only dialable characters.
 */
package com.belneza.connect.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belneza.connect.CallControlUIState;
import com.belneza.connect.HapticFeedback;
import com.belneza.connect.PresenceUIEngine;
import com.belneza.connect.R;
import com.belneza.connect.RADialerUIEngine;
import com.belneza.connect.RADialerUIListener;
import com.belneza.connect.RegisterService;
import com.belneza.connect.dialog.DialogManager;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.jni.callcontrol.CcApi;
import com.belneza.connect.manager.ScreenManager;
import com.belneza.connect.ui.CallUsingPopUp;
import com.belneza.connect.ui.DialogFragmentWrapper;
import com.belneza.connect.ui.KeypadButton;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.connect.util.NewRelicHelpers;
import com.belneza.connect.util.VoicemailUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The screen is its own click, long-click and text listener, so one onClick and one onLongClick
 * dispatch on view id for every view wired with this; callback methods it has no use for are left
 * with empty bodies.
 */
public class KeypadScreen extends RADialerMainScreenAbstract implements
        View.OnClickListener, View.OnLongClickListener, TextWatcher,
        DialogFragmentWrapper.OnCreateDialogFragmentListener, RADialerUIListener,
        CallUsingPopUp.CallUsingListener, RADialerUIEngine.RADialerRegisterListener {

    public static final String KEYPAD_SCREEN_KEY = "KeypadScreen";

    private static final String SECRET_DEBUG_CODE = "0123#";
    /**
     * Stream for keypad tones; onResume also makes it the activity's volume-control stream, so the
     * hardware volume keys adjust it.
     */
    private final static int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Volume on ToneGenerator's 0 to 100 scale; the 150 ms length is also the delay after which
     * playTone releases the generator.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final int TONE_LENGTH_MS = 150;

    private ViewGroup m_panel;
    private RADialerUIEngine mRaUIEngine;

    /**
     * Read in onCreateContentView only when the service and its UI engine both exist; if it stays
     * null, the close button skips endAddCaller and just leaves the screen.
     */
    private CallControlUIState mUiState;
    private PresenceUIEngine mPeUIEngine;

    private EditText mDigits;
    private View mDialpad;
    private View mActionRow;
    private View mImgDelete;
    private View mImgClose;
    private View mViewSlideUp;

    private KeypadButton mDialButton;

    private KeypadButton mContactsButton;

    private KeypadButton mCallUsingButton;

    /**
     * Set from outside; until it is, a click on the slide-up handle does nothing.
     */
    private DashBoardScreen mDashBoardScreen;

    /**
     * Created in onCreate with this screen as listener, so a choice in the popup comes back
     * through onCallUsingSelected.
     */
    private CallUsingPopUp mCallUsingPopUp;

    public void setDashBoardScreen(DashBoardScreen dashBoardScreen) {
        this.mDashBoardScreen = dashBoardScreen;
    }

    /**
     * Creates the screen with the no-argument constructor and stores its type through
     * packInitParams.
     */
    public static KeypadScreen newInstance(int type) {
        KeypadScreen keypadScreen = new KeypadScreen();
        keypadScreen.packInitParams(type);
        return keypadScreen;
    }

    private RADialerMainScreenAbstract.NetworkStatusDialog mNetworkStatusDialog = null;
    /**
     * Clipboard dialog last shown, kept so onPause can dismiss it.
     */
    private Dialog mClipBoarddialog = null;

    protected boolean thisPageIsSelected = false;

    /**
     * Generator of the tone now playing, or null once its delayed release has run; playTone and
     * onResume access it inside mToneGeneratorLock.
     */
    private ToneGenerator mToneGenerator;
    private Object mToneGeneratorLock = new Object();

    private HapticFeedback mHaptic = new HapticFeedback();


    /**
     * Time of the last dial attempt with digits present; starting at 0 means the first press is
     * never throttled, since any current time is far more than a second past 0.
     */
    private long mPreviousDialPressTime = 0L;
    private long DIAL_BUTTON_PRESS_INTERVAL = 1000L;    // milliseconds. ie: 1 seconds.

    private int[] ALT_KEYCODE_BEFORE = {45, 29, 51, 33, 46, 47, 32, 34, 54, 52, 31, 48, 77, 55};
    private int[] ALT_KEYCODE_AFTER = {17, 18, 8, 9, 10, 11, 12, 13, 14, 15, 16, 81, 7, 74};

    /**
     * Inflates the layout, caches the views and wires their listeners; updateDialerMode does
     * nothing until this has run, because it returns early while mDialButton is null.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.twelve_key_dialer, container,
                false);

        mDigits = (EditText)mRootView.findViewById(R.id.digits);
        mDialpad = mRootView.findViewById(R.id.dialpad);
        mActionRow = mRootView.findViewById(R.id.keypad_lastline_layout);
        mImgDelete = mRootView.findViewById(R.id.deleteButton);
        mImgClose = mRootView.findViewById(R.id.img_keypad_close);
        mViewSlideUp = mRootView.findViewById(R.id.view_slide_up);
        mDialButton = (KeypadButton)mActionRow.findViewById(R.id.dialButton);
        mContactsButton = (KeypadButton)mActionRow.findViewById(R.id.contactsButton);
        mCallUsingButton = (KeypadButton)mActionRow.findViewById(R.id.callusingButton);

        if (RegisterService.getService() != null
                && RegisterService.getService().getUIEngine() != null) {
            mUiState = RegisterService.getService().getUIEngine().getUIState();
        }

        // KEYPAD_SCREEN gets a close button and hides the slide-up area (INVISIBLE keeps its
        // space). Every other type gets the slide-up handle instead.
        if (mScreenType == ScreenManager.KEYPAD_SCREEN) {
            mImgClose.setOnClickListener(this);
            mImgClose.setVisibility(View.VISIBLE);
            mViewSlideUp.setVisibility(View.INVISIBLE);
        } else {
            mImgClose.setVisibility(View.GONE);

            mViewSlideUp.setVisibility(View.VISIBLE);
            mViewSlideUp.setOnClickListener(this);
        }

        mImgDelete.setOnClickListener(this);
        mImgDelete.setOnLongClickListener(this);
        // The delete button starts hidden; onTextChanged shows it once the field holds a
        // character.
        mImgDelete.setVisibility(View.GONE);

        // The field acts as a display: no cursor and TYPE_NULL input type, with characters
        // supplied by keyPressed, the paste action and the last-number restore in
        // dialButtonPressed.
        mDigits.setCursorVisible(false);
        mDigits.setOnClickListener(this);
        mDigits.addTextChangedListener(this);
        mDigits.setInputType(InputType.TYPE_NULL);
        mDigits.setLongClickable(true);

        // Touches go to the gesture detector first so a double tap opens the clipboard dialog;
        // when it does not consume the event, returning false lets the normal click and long-click
        // listeners run.
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureListener());
        mDigits.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(gestureDetector.onTouchEvent(event)) return true;
                return false;
            }
        });

        // A long press on the field opens the same clipboard dialog as a double tap.
        mDigits.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showClipBoardDialog();
                return true;
            }
        });

        mDialButton.setOnClickListener(this);
        mContactsButton.setOnClickListener(this);
        mCallUsingButton.setOnClickListener(this);

        // Must come after mDialButton and mContactsButton are assigned, since it sets their
        // images.
        setupKeypadButtons(mRootView);

        try {
            // A missing vibration setting resource is logged and ignored so the view is still
            // returned.
            mHaptic.init(mContext, true);
        } catch (Resources.NotFoundException nfe) {
                Log.d("", "Vibrate control bool missing.", nfe);
        }
        return mRootView;
    }



    /**
     * Builds the menu from what applies at this moment: cut and copy only when the field has text,
     * paste only when the clipboard has text.
     */
    public void showClipBoardDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        final ArrayList<String> controls = new ArrayList<String>();

        if(mDigits.getText().length() != 0)   {
            controls.add(mContext.getString(R.string.control_cut));
            controls.add(mContext.getString(R.string.control_copy));
        }

        if (!TextUtils.isEmpty(clipboard.getText())) {
            controls.add(mContext.getString(R.string.control_paste));
        }

        // The labels are joined by the list's toString and split again on commas; with no entries
        // "[]" becomes an empty string, split gives one empty element, options[0] is empty and no
        // dialog is shown.
        String[] options = controls.toString().replaceAll("\\[|\\]", "").split(",");
        if(options[0].length() != 0)
        {
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is looked up by index in controls, not by the displayed label, so
                    // spacing left by the join and split does not affect the comparison.
                    String selected = controls.get(which);

                    if(selected.equals(mContext.getString(R.string.control_cut)))  {
                        clipboard.setText(mDigits.getText());
                        mDigits.setText("");
                    }else if(selected.equals(mContext.getString(R.string.control_copy)))    {
                        clipboard.setText(mDigits.getText());
                    }else if(selected.equals(mContext.getString(R.string.control_paste))) {
                        // Paste first drops every character formatPhoneNumber does not keep, then
                        // replaces the current selection, or inserts at the cursor when start
                        // equals end.
                        String clipboardText = clipboard.getText().toString();
                        clipboardText = formatPhoneNumber(clipboardText);

                        int start = mDigits.getSelectionStart();
                        int end = mDigits.getSelectionEnd();

                        String digitsText = mDigits.getText().toString();
                        // Example: field "12" with start = end = 2 and clipboard "(34) 5" gives
                        // "12" + "345" + "" = "12345".
                        String subText = digitsText.subSequence(0, start) + clipboardText + digitsText.substring(end);
                        int length = mContext.getResources().getInteger(R.integer.digit_maxlength);
                        // A result longer than the digit_maxlength resource is dropped whole
                        // rather than truncated; on success the cursor moves to the end of the
                        // text.
                        if(subText.length() <= length) {
                            mDigits.setText(subText);
                            mDigits.setSelection(subText.length());
                        }
                    }
                }
            });

            // Registered with DialogManager before it is shown; a tap outside cancels it.
            mClipBoarddialog = builder.create();
            DialogManager.getInstance().addDialog(mClipBoarddialog);
            mClipBoarddialog.setCanceledOnTouchOutside(true);
            mClipBoarddialog.show();
        }
    }


    /**
     * Handles only the double tap; every other gesture keeps SimpleOnGestureListener's default of
     * not consuming the event.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            showClipBoardDialog();
            return true;
        }

    }

    /**
     * Keeps digits and the characters * + ; # , in their original order and drops everything else;
     * null yields an empty string. Example: "+1 (234) 56-7" becomes "+1234567".
     */
    private static String formatPhoneNumber(String strNum) {
        StringBuffer buf = new StringBuffer();
        if ( strNum != null ) {
            int n = strNum.length();
            for ( int i = 0; i < n; i++) {
                char c = strNum.charAt(i);
                switch ( c ) {
                    case '*' :
                    case '0' :
                    case '1' :
                    case '2' :
                    case '3' :
                    case '4' :
                    case '5' :
                    case '6' :
                    case '7' :
                    case '8' :
                    case '9' :
                    case '+' :
                    case ';' :
                    case '#' :
                    case ',' :
                        buf.append(c);
                        break;
                }
            }
        }
        return buf.toString();
    }



    @Override
    public void loadHeader() {
        createHeader(-1);
    }
    @Override
    public void refreshActionBarContent() {
        mHeaderLayout.setVisibility(View.GONE);
    }


    /**
     * The engines are fetched here and nowhere else in this class; if the service is not running
     * they stay null, and dialButtonPressed and updateDialerMode then return early.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AxLog.d("KeypadScreen.onCreate()\n");
        super.onCreate(savedInstanceState);

        if(RegisterService.getService()!=null) {
            mRaUIEngine = RegisterService.getService().getUIEngine();
            if (mRaUIEngine != null) {
                mPeUIEngine = mRaUIEngine.getPeUIEngine();
            }
        } else {
            AxLog.w("KeypadScreen.onCreate(): UI engine not available. RegisterService.getService() returned null.\n");
        }

        mCallUsingPopUp = new CallUsingPopUp(mContext, this);

    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }



    /**
     * Set up the keypad
     */
    private void setupKeypadButtons(View view) {
        KeypadButton numberZeroButton = (KeypadButton)
                view.findViewById(R.id.one);

        KeypadButton numberTwoButton = (KeypadButton)
                view.findViewById(R.id.two);
        KeypadButton numberThreeButton = (KeypadButton)
                view.findViewById(R.id.three);
        KeypadButton numberFourButton = (KeypadButton)
                view.findViewById(R.id.four);
        KeypadButton numberFiveButton = (KeypadButton)
                view.findViewById(R.id.five);
        KeypadButton numberSixButton = (KeypadButton)
                view.findViewById(R.id.six);
        KeypadButton numberSevenButton = (KeypadButton)
                view.findViewById(R.id.seven);
        KeypadButton numberEightButton = (KeypadButton)
                view.findViewById(R.id.eight);
        KeypadButton numberNineButton = (KeypadButton)
                view.findViewById(R.id.nine);
        KeypadButton numberStarButton = (KeypadButton)
                view.findViewById(R.id.star);
        KeypadButton numberZeroButtonButton = (KeypadButton)
                view.findViewById(R.id.zero);
        KeypadButton numberPondButton = (KeypadButton)
                view.findViewById(R.id.pound);

        numberZeroButton.setStringAndImageData("1", R.drawable.icon_voicemail_sm);
        numberTwoButton.setStringData("2", "ABC");
        numberThreeButton.setStringData("3", "DEF");
        numberFourButton.setStringData("4", "GHI");
        numberFiveButton.setStringData("5", "JKL");
        numberSixButton.setStringData("6", "MNO");
        numberSevenButton.setStringData("7", "PQRS");
        numberEightButton.setStringData("8", "TUV");
        numberNineButton.setStringData("9", "WXYZ");
        numberStarButton.setStringData("*", ",");
        numberZeroButtonButton.setStringData("0", "+");
        numberPondButton.setStringData("#", ";");

        numberZeroButton.setOnClickListener(this);
        numberTwoButton.setOnClickListener(this);
        numberThreeButton.setOnClickListener(this);
        numberFourButton.setOnClickListener(this);
        numberFiveButton.setOnClickListener(this);
        numberSixButton.setOnClickListener(this);
        numberSevenButton.setOnClickListener(this);
        numberEightButton.setOnClickListener(this);
        numberNineButton.setOnClickListener(this);
        numberStarButton.setOnClickListener(this);
        numberZeroButtonButton.setOnClickListener(this);
        numberPondButton.setOnClickListener(this);

        // Only these four keys get a long-click listener; the other digit keys respond to clicks
        // only.
        numberZeroButton.setOnLongClickListener(this);
        numberStarButton.setOnLongClickListener(this);
        numberZeroButtonButton.setOnLongClickListener(this);
        numberPondButton.setOnLongClickListener(this);

        mDialButton.setCircleImageData(R.drawable.icon_answer,
                61L, 61L);
        mContactsButton.setImageData(R.drawable.btn_keypad_contacts,
                26L, 28L);
    }

    /**
     * Sounds the specified tone for the specified milliseconds.
     * Tones are NOT played if the device is in silent or vibrate mode.
     *
     * @param tone a tone code from {@link android.media.ToneGenerator}
     */
    void playTone(int tone) {

        // Do nothing if the phone is in silent or vibrate mode.
        // The ringer mode is re-checked for every playTone() call.
        AudioManager audioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // Any generator still playing is stopped and released before a new one starts, so quick
        // presses cut the previous tone short instead of stacking generators.
        synchronized (mToneGeneratorLock) {
            // True when an earlier tone's delayed release has not run yet.
            boolean bNeedRestore = (null != mToneGenerator);

            if (bNeedRestore) {
                mToneGenerator.stopTone();
                mToneGenerator.release();
            }

            // Start the new tone and release it once it has played
            try {
                final ToneGenerator toneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
                mToneGenerator = toneGenerator;
                mToneGenerator.startTone(tone, TONE_LENGTH_MS);
                // The delayed release frees this generator only if it is still the current one.
                // Example: press A at 0 ms and press B at 100 ms; B releases A and starts its own,
                // at 150 ms A's runnable sees B and does nothing, and at 250 ms B's runnable
                // releases B.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if(mToneGenerator != null && mToneGenerator == toneGenerator) {
                            mToneGenerator.stopTone();
                            mToneGenerator.release();
                            mToneGenerator = null;
                        }

                    }
                }, TONE_LENGTH_MS);



            } catch (Exception e) {
                // Do nothing.
            }

        }
    }

    /**
     * Adds this screen as a dialer and register observer; onPause removes both, so the two must
     * stay paired.
     */
    @Override
    public void onResume() {
        AxLog.d("KeypadScreen.onResume()\n");
        super.onResume();

        if(mRaUIEngine != null){
            mRaUIEngine.addRADialerUIObserver(this);
            mRaUIEngine.addRegisterObserver(this);
        }

        synchronized (mToneGeneratorLock) {
            // The volume-control stream is switched only when no tone generator is alive.
            if (mToneGenerator == null) {
                mContext.setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
            }
        }


        // Digits and action row are made visible on every resume, and updateDialerMode refreshes
        // the call-using icon and contacts button from the current call state.
        mDigits.setVisibility(View.VISIBLE);
        mActionRow.setVisibility(View.VISIBLE);

        updateDialerMode();

    }

    @Override
    public void onPause() {
        AxLog.d("KeypadScreen.onPause()\n");
        super.onPause();

        // Dismiss failures are swallowed; the reference is cleared only when dismiss succeeds.
        if (mNetworkStatusDialog != null) {
            try {
                mNetworkStatusDialog.dismiss();
                mNetworkStatusDialog = null;
            }
            catch (Exception e)
            {};
        }

        if(mClipBoarddialog != null){
            mClipBoarddialog.dismiss();
            mClipBoarddialog = null;
        }

        // Also turns off the incoming-IM dialog flag in the presence engine while this screen is
        // paused.
        if(mPeUIEngine!=null) {
            mPeUIEngine.setShowIMIncomingDialog(false);
        }

        if(mRaUIEngine != null){
            mRaUIEngine.removeRADialerUIObserver(this);
            mRaUIEngine.removeRegisterObserver(this);
        }
    }

    /**
     * Returning true consumes the long press, so the view's click does not also fire; that is why
     * the one key types its own 1 here when the field already has text.
     */
    @Override
    public boolean onLongClick(View view) {
        final int id = view.getId();
        // A long press on delete clears the whole field instead of one character.
        if ((id == R.id.deleteButton)) {
            mDigits.setText("");
            mDigits.setCursorVisible(false);
            return true;
        }
        // Long presses type the secondary character shown on the key: plus for zero, comma for
        // star, semicolon for pound.
        if ((id == R.id.zero)) {

            keyPressed(KeyEvent.KEYCODE_PLUS);
            return true;
        }
        if ((id == R.id.one)) {

            // On an empty field the one key's long press starts voicemail instead;
            // setPressed(false) clears the key's pressed look before that.
            if (mDigits.length() == 0) {
                mHaptic.vibrate();
                view.setPressed(false);
                voicemailButtonPressed();
            }
            else {
                playTone(1);
                keyPressed(KeyEvent.KEYCODE_1);
            }
            return true;
        }
        if ((id == R.id.star)) {

            keyPressed(KeyEvent.KEYCODE_COMMA);
            return true;
        }
        if ((id == R.id.pound)) {

            keyPressed(KeyEvent.KEYCODE_SEMICOLON);
            return true;
        }
        // Other ids report the long press as unhandled.
        return false;
    }

    /**
     * Sends a key press with the given key code to the digits field.
     */
    private void keyPressed(int keyCode) {
        mHaptic.vibrate();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDigits.onKeyDown(keyCode, event);
    }

    /**
     * Digit keys play a tone and then send the key code; the tone passed is the digit itself for 0
     * to 9, 10 for star and 11 for pound.
     */
    @Override
    public void onClick(View view) {
        // Close ends add-caller mode, when call state is known, before going back to the previous
        // screen.
        if (view.getId() == R.id.img_keypad_close) {
            if (mUiState != null) {
                mUiState.endAddCaller();
            }
            backToPreviousScreen();
        } else if (view.getId() == R.id.view_slide_up) {
            if (mDashBoardScreen != null) {
                mDashBoardScreen.swapToDashBoard();
            }
        } else if (view.getId() == R.id.one) {
            playTone(1);
            keyPressed(KeyEvent.KEYCODE_1);
        } else if (view.getId() == R.id.two) {
            playTone(2);
            keyPressed(KeyEvent.KEYCODE_2);
        } else if (view.getId() == R.id.three) {
            playTone(3);
            keyPressed(KeyEvent.KEYCODE_3);
        } else if (view.getId() == R.id.four) {
            playTone(4);
            keyPressed(KeyEvent.KEYCODE_4);
        } else if (view.getId() == R.id.five) {
            playTone(5);
            keyPressed(KeyEvent.KEYCODE_5);
        } else if (view.getId() == R.id.six) {
            playTone(6);
            keyPressed(KeyEvent.KEYCODE_6);
        } else if (view.getId() == R.id.seven) {
            playTone(7);
            keyPressed(KeyEvent.KEYCODE_7);
        } else if (view.getId() == R.id.eight) {
            playTone(8);
            keyPressed(KeyEvent.KEYCODE_8);
        } else if (view.getId() == R.id.nine) {
            playTone(9);
            keyPressed(KeyEvent.KEYCODE_9);
        } else if (view.getId() == R.id.zero) {
            playTone(0);
            keyPressed(KeyEvent.KEYCODE_0);
        } else if (view.getId() == R.id.pound) {
            playTone(11);
            keyPressed(KeyEvent.KEYCODE_POUND);
        } else if (view.getId() == R.id.star) {
            playTone(10);
            keyPressed(KeyEvent.KEYCODE_STAR);
        } else if (view.getId() == R.id.deleteButton) {
            // delete the last character
            mDigits.setSelection(mDigits.getText().length() );
            // Because the selection was just moved to the end, this DEL removes the final
            // character wherever the cursor had been.
            keyPressed(KeyEvent.KEYCODE_DEL);
        } else if (view.getId() == R.id.contactsButton) {
            mContext.openScreenAsExtend(ScreenManager.SEARCH_CONTACTS_SCREEN);
        } else if (view.getId() == R.id.dialButton) {
            dialButtonPressed(false);
        } else if (view.getId() == R.id.videoButton) {
            dialButtonPressed(true);
        } else if (view.getId() == R.id.callusingButton) {
            // showPopupMenu receives 0 and an eighth of mDeviceScreenHeight; a height of 1920
            // gives 240.
            mCallUsingPopUp.showPopupMenu(0, mDeviceScreenHeight/8);
        } else if(view.getId() == R.id.digits) {
            // Show the cursor only when there are digits
            if(mDigits.length() != 0) {
                mDigits.setCursorVisible(true);
            }

        }

        // After any click, an empty field hides its cursor again, for instance after delete
        // removes the last character.
        if (mDigits.length() == 0) {
            mDigits.setCursorVisible(false);
        }
    }

    /**
     * Wall-clock milliseconds from Calendar, used by the dial throttle.
     */
    private long getCurrentTimeInMillis() {
        Calendar c = Calendar.getInstance();
        long mills = c.getTimeInMillis();
        return mills;
    }

    /**
     * Three cases: an empty field with a saved last number is filled with it without dialing, so a
     * second press places the call; a non-empty field dials after the throttle, engine and
     * call-limit checks; an empty field with no saved number is only logged.
     */
    private void dialButtonPressed(boolean isVideo) {


        String m_lastDigits = mContext.getLastDigits();

        // if the user has not entered any digits, then re-enter the last dialed number.
        if (mDigits != null &&
           mDigits.getText().toString().length() == 0 &&
           m_lastDigits != null && m_lastDigits.length() > 0) {

            AxLog.i("KeypadScreen.dialButtonPressed(): No digits entered, restoring last dialed digits. m_lastDigits=%s\n", m_lastDigits);
            mDigits.setText(m_lastDigits);
            mDigits.setSelection(m_lastDigits.length());
            mDigits.setCursorVisible(true);
        }
        else if (mDigits.length() > 0) {

            long timeNow = getCurrentTimeInMillis();
            long timeSinceLastDialpadPress = timeNow - mPreviousDialPressTime;
            // The press time is stored before the check, so rejected presses also restart the
            // interval: after a call at 10,000 ms, presses at 10,600 and 11,400 ms are both
            // rejected, since the gaps of 600 and 800 are within 1000.
            mPreviousDialPressTime = timeNow;
            if (timeSinceLastDialpadPress <= DIAL_BUTTON_PRESS_INTERVAL) {
                Toast.makeText(mContext, getString(R.string.action_too_fast_please_wait), Toast.LENGTH_SHORT).show();
                return;
            }

            if (mRaUIEngine == null) {
                AxLog.w("KeypadScreen.dialButtonPressed(): UI engine not available.\n");
                return;
            }
            // Refused when the UI state already holds CcApi.MAX_CALLS or more calls.
            if (mRaUIEngine.getUIState().getNumCalls() >= CcApi.MAX_CALLS) {
                Toast.makeText(mContext,  getString(R.string.max_call_limit_reach), Toast.LENGTH_SHORT).show();
                return;
            }
            String number = mDigits.getText().toString();

            // Keep record of last dialed digits
            mContext.saveLastDigits(number);
            mDigits.setText("");
            mDigits.setCursorVisible(false);

            AxLog.i("KeypadScreen.dialButtonPressed(): Making call. number=%s - isVideo:%s\n", number, isVideo ? "true" : "false");
            // isVideo is true only when the click came from R.id.videoButton.
            if (isVideo) {
                mRaUIEngine.makeVideoCall(number);
            } else {
                mRaUIEngine.makeAudioCall(number);
            }
            NewRelicHelpers.recordCallAttemptFromDialer(number);    // New Relic
        }
        else  // do nothing
        {
            AxLog.i("KeypadScreen.dialButtonPressed(): Ignored, no digits entered.\n");
        }
    }

    /**
     * Reached from a long press on the one key while the field is empty; a new VoicemailUtils is
     * built for each call.
     */
    protected void voicemailButtonPressed()
    {
        VoicemailUtils voicemailUtils = new VoicemailUtils(getContext());
        voicemailUtils.callToListenVoicemail();
    }

    /**
     * Shows a one-button voicemail alert with the given message resource, registered with
     * DialogManager like the clipboard dialog.
     */
    private void showEmptyVoiceMailNumberDialog(int messageResID){
        AlertDialog dialog= new AlertDialog.Builder(mContext)
        .setTitle(R.string.voicemail)
        .setIcon(R.drawable.alert_dialog_icon)
        .setMessage(messageResID)
        .setPositiveButton(R.string.alert_dialog_cancel_ok, null)
        .create();

        DialogManager.getInstance().addDialog(dialog);
        dialog.show();
    }

    /**
     * No dialogs are created through DialogFragmentWrapper here; every index gets null.
     */
    @Override
    public Dialog onCreateDialog(int idx) {

        return null;
    }


    @Override
    public void onCancelDialog(int idx, Dialog dialog) {

    }



    /**
     * Runs on every change, including setText from cut, paste, restore and dial; the delete button
     * shows while the field has text and hides, with the cursor, when it empties.
     */
    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        if (mDigits.length() != 0) {

            mImgDelete.setVisibility(View.VISIBLE);
        } else {
            mDigits.setCursorVisible(false);
            mContext.getLastDigits();
            mImgDelete.setVisibility(View.GONE);
        }
    }


    @Override
    public void audioRouteEventReceived(int arg0, int arg1) {

    }


    @Override
    public void callStateObjectReceived(CcApi.callStateObject arg0) {
        // The work is posted to the UI thread because it changes views.
        mContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Digits and action row are shown again, and focus returned to the field, only
                // once the engine reports the mid-call screen done; the dialer mode is refreshed
                // on every call-state event.
                if (mRaUIEngine!=null && mRaUIEngine.isMidcallScreenDone()) {
                    mDigits.setVisibility(View.VISIBLE);
                    mDigits.requestFocus();

                    mActionRow.setVisibility(View.VISIBLE);
                }

                updateDialerMode();
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void eventRegisterReceived() {
        // not to do anything
    }

    /**
     * Picks the call-using button image from the saved last choice and sets the engine's
     * personal-and-cellular flag: true for choices 16 and 4, false for 1, 2 and any other value.
     */
    public void updateCallUsingIcon() {

        Resources resources = mContext.getResources();
        // Sizes are the dimension resources divided by screen density; a 48-pixel dimension at
        // density 2.0 gives 24.
        int weight = (int)(resources.getDimension(R.dimen.callusing_item_icon_weight) / resources.getDisplayMetrics().density);
        int height = (int)(resources.getDimension(R.dimen.callusing_item_icon_height) / resources.getDisplayMetrics().density);

        int callUsingLastChoice = mContext.getCallUsingLastChoice();

        AxLog.w("KeypadScreen.updateCallUsingIcon(): callUsingLastChoice:%d\n" , callUsingLastChoice);
        // When the engine singleton is missing the register service is started, and each case
        // below still checks the engine for null, since startService does not wait for the service
        // to come up.
        if(RADialerUIEngine.getInstance() == null){
            mContext.startService(new Intent(mContext, RegisterService.class));
        }

        switch (callUsingLastChoice) {
            case 16:
                if(RADialerUIEngine.getInstance() != null){
                    RADialerUIEngine.getInstance().setmPersonalAndCellular(true);
                }
                mCallUsingButton.setImageData(R.drawable.icon_personal_dial_white, weight, height);
                break;
            case 1:
                if(RADialerUIEngine.getInstance() != null){
                    RADialerUIEngine.getInstance().setmPersonalAndCellular(false);
                }
                mCallUsingButton.setImageData(R.drawable.icon_vo_ip_white, weight, height);
                break;
            case 4:
                if(RADialerUIEngine.getInstance() != null){
                    RADialerUIEngine.getInstance().setmPersonalAndCellular(true);
                }
                mCallUsingButton.setImageData(R.drawable.icon_celluar_voice_white, weight, height);
                break;
            case 2:
                if(RADialerUIEngine.getInstance() != null){
                    RADialerUIEngine.getInstance().setmPersonalAndCellular(false);
                }

                mCallUsingButton.setImageData(R.drawable.icon_vo_ip_white, weight, height);
                break;
            // Unknown choices fall back to the more-options icon at a fixed 30 by 7 instead of the
            // resource sizes.
            default:
                if(RADialerUIEngine.getInstance() != null){
                    RADialerUIEngine.getInstance().setmPersonalAndCellular(false);
                }
                mCallUsingButton.setImageData(R.drawable.icon_more_call_options, 30L, 7L);
                break;
        }

    }

    /**
     * Update the call using icon and the visibility of the contacts button.
     */
    public void updateDialerMode() {

        // Logs and returns until onCreateContentView has set mDialButton, and while the engine is
        // null; onResume and call-state callbacks call it again later.
        if ((mDialButton == null) || (mRaUIEngine == null)) {
            AxLog.w("KeypadScreen.updateDialerMode(): Failed because view has not yet been created. this=%s\n", this);
            return;
        }

        updateCallUsingIcon();


        boolean callIsConnectedOrOnHold = mRaUIEngine.getUIState().isActiveCallConnectedOrOnHold();

        // The contacts button shows only on KEYPAD_SCREEN while a call is connected or on hold.
        // Otherwise it is INVISIBLE, so the action row keeps its layout.
        if ( (mScreenType == ScreenManager.KEYPAD_SCREEN) && callIsConnectedOrOnHold) {
            mContactsButton.setVisibility(View.VISIBLE);
        }else {
            mContactsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When a choice is made in the popup, the icon is rebuilt from the last saved choice.
     */
    @Override
    public void onCallUsingSelected() {
        updateCallUsingIcon();

    }


    @Override
    public void onCallUsingPopupCanceled() {

    }

}
