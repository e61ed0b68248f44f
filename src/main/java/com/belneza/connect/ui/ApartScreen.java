package com.belneza.connect.ui;

/*
 * This interface should be implemented by screens that-
 * 	1. are  part of main navigation pane
 * 	2. can host a search frag inside
 */
public interface ApartScreen {

	// call back for menu 1 item click
	public void onMenuOneClick();

	// call back for menu 2 item click
	public void onMenuTwoClick();

	// call back provides a clean up hook for Screen implementors
	public void onPause();

	// call back provides a hook for validation of components
	public void onResume();

	// call back from activity on a state change that requires the screen to clean up it's references
	// extra care is recommended to for screen implementors to de-register any listeners/observers 
	// in the this call back.
	public void onDestroy();
}
