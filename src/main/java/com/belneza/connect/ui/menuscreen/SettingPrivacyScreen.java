/*
 * Shows a settings page with three tappable text rows, each of which opens a web page outside the
 * app. Inflating the content view binds all three rows to this fragment as their click listener.
 * onClick matches the tapped view's id to one address constant and passes it to openPrivacyPolicy,
 * which hands it to the system as a view intent. The header layout, title and back action are
 * supplied through the base-class hooks loadHeader and refreshActionBarContent.
 */
package com.belneza.connect.ui.menuscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belneza.connect.R;
import com.belneza.connect.jni.ax.AxLog;
import com.belneza.connect.ui.FontTextView;
import com.belneza.connect.ui.slidingmenu.framework.ActionBar;
import com.belneza.connect.ui.slidingmenu.framework.RADialerMainScreenAbstract;

public class SettingPrivacyScreen extends RADialerMainScreenAbstract implements View.OnClickListener {

   /**
    * Each constant is used by exactly one button in onClick, so editing one changes only where
    * that button leads.
    */
   private static final String EULA_LINK = "https://www.vendor.example/legal/application-privacy-policy";
   private static final String PRIVACY_POLICY_LINK = "https://www.vendor.example/legal/application-privacy-policy";
   private static final String FAIR_USE_LINK = "https://www.vendor.example/legal/application-privacy-policy";

   /**
    * These row views are assigned in onCreateContentView and stay null until the content view has
    * been created.
    */
   private FontTextView mPrivacyFirstBtn;
   private FontTextView mPrivacySecondBtn;
   private FontTextView mPrivacyThirdBtn;

   /**
    * Creates the fragment and records screenType through the base class's packInitParams before
    * returning it.
    */
   public static SettingPrivacyScreen newInstance(int screenType) {
      final SettingPrivacyScreen fragment = new SettingPrivacyScreen();
      fragment.packInitParams(screenType);
      return fragment;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void loadHeader() {
      super.createHeader(R.layout.screen_header_common_layout);
   }

   @Override
   public void  refreshActionBarContent() {

      // The back icon pops to the previous screen, and mActionBar is used without a null check, so
      // the base class must have created it before this hook runs.
      setIconBackAction(new ActionBar.MenuCallBack() {
         @Override
         public void doAction() {
            backToPreviousScreen();
         }
      });
      mActionBar.setPrimaryTitle(R.string.title_privacy_and_terms);
   }

   @Override
   protected View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

      AxLog.d("SettingPrivacyScreen.onCreateContentView()\n");
      // attachToRoot is false because the returned view is attached by the fragment machinery; the
      // casts below require the three ids to be FontTextView instances in this layout.
      mRootView = inflater.inflate(R.layout.setting_privacy_screen, container, false);

      mPrivacyFirstBtn  = (FontTextView) mRootView.findViewById(R.id.setting_privacy_first_button);
      mPrivacySecondBtn = (FontTextView) mRootView.findViewById(R.id.setting_privacy_second_button);
      mPrivacyThirdBtn  = (FontTextView) mRootView.findViewById(R.id.setting_privacy_third_button);
      mPrivacyFirstBtn.fontMedium();
      mPrivacySecondBtn.fontMedium();
      mPrivacyThirdBtn.fontMedium();

      // All rows share one listener, so onClick has to tell them apart by view id.
      mPrivacyFirstBtn.setOnClickListener(this);
      mPrivacySecondBtn.setOnClickListener(this);
      mPrivacyThirdBtn.setOnClickListener(this);

      return mRootView;
   }

   @Override
   public void onResume() {
      super.onResume();
      AxLog.d("SettingPrivacyScreen.onResume()\n");
   }

   @Override
   public void onPause() {
      super.onPause();
      AxLog.d("SettingPrivacyScreen.onPause()\n");
   }

   private void openPrivacyPolicy(final String url) {

      // ACTION_VIEW with a web Uri lets the system choose an app to display the page; this screen
      // does not handle the result.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(intent);
   }

   @Override
   public void onClick(final View view) {

      // A click from a view whose id matches none of the three rows does nothing.
      if (view.getId() == R.id.setting_privacy_first_button) {

         openPrivacyPolicy(EULA_LINK);

      } else if (view.getId() == R.id.setting_privacy_second_button) {

         openPrivacyPolicy(PRIVACY_POLICY_LINK);

      } else if (view.getId() == R.id.setting_privacy_third_button) {

         openPrivacyPolicy(FAIR_USE_LINK);
      }
   }
}
