/*
 * Shows one InternalInAppMessage that the launching Intent carries under the "Notification" extra.
 * The screen is set up through onCreate(Bundle, int), which needs a layout resource id: it applies
 * the SDK theme, runs the superclass onCreate, sets the layout, reads the message into the title
 * and resolves two colors. The options menu inflates a given menu resource and then adds one item
 * per message button, using the button index as the item id. executeButtonAction maps that index
 * back to a button. onStop tells in-process listeners that the message is being dismissed.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

/*package*/ class MainActivity
	extends SMBaseActivity
{
	/**
	 * Set in initView from the Intent extra, and null when the extra is absent.
	 */
	InternalInAppMessage message;

	/**
	 * Both colors are 0 until initColors has run.
	 */
	int primaryTextColor;
	int disabledColor;

	/**
	 * Holds the last menu passed to onCreateOptionsMenu, and is null before then.
	 */
	Menu actionBarMenu;
	
	private LocalBroadcastManager getLocalBroadcastManager()
	{
		return LocalBroadcastManager.getInstance(this);
	}
	
	void onCreate(Bundle savedInstanceState, int theResourceId) {
		// Applied before the layout is set, so the views and the action bar are built with this
		// theme.
		setTheme(R.style.Theme_SMTheme);
		
		superOnCreate(savedInstanceState);
		
		setContentView(theResourceId);
		
		initView();
		initColors();
	}
	
	void superOnCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	void initView() {
		ActionBar actionBar = getSupportActionBar();
		Intent intent = getIntent();
		message = (InternalInAppMessage)intent.getSerializableExtra("Notification");
		
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		if (message != null) {
			setTitle(message.title);
		}
	}
	
	void initColors() {
		TypedValue colorAttr = getTypedValue(android.R.attr.textColorPrimary);
		// A resourceId of 0 means the attribute resolved to a literal color held in data;
		// otherwise it names a color resource that has to be looked up.
		if (colorAttr.resourceId == 0) {
			primaryTextColor = colorAttr.data;
		}
		else {
			// Above API 22 the theme-aware getColor overload is used; older releases only offer
			// the one-argument form.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				primaryTextColor = getResources().getColor(colorAttr.resourceId, getTheme());
			} else {
				primaryTextColor = getResources().getColor(colorAttr.resourceId);
			}
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			disabledColor = getResources().getColor(R.color.sm_disabled, getTheme());
		} else {
			disabledColor = getResources().getColor(R.color.sm_disabled);
		}
	}

	TypedValue getTypedValue(int id) {
		TypedValue colorAttr = new TypedValue();
		// Passing true follows attribute references down to the final value.
		getTheme().resolveAttribute(id, colorAttr, true);
		return colorAttr;
	}

	@Override
	public void onConfigurationChanged(Configuration theNewConfiguration) {
		superOnConfigurationChanged(theNewConfiguration);
	}

	void superOnConfigurationChanged(Configuration theNewConfiguration) {
		super.onConfigurationChanged(theNewConfiguration);
	}
	
	@Override
	public void onStop() {
		// Sent on every stop, not only when the screen finishes.
		Intent intent = new Intent("SMEventWillDismissNotification");
		
		SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
		getLocalBroadcastManager().sendBroadcast(intent);
		
		super.onStop();
	}

	boolean superOnOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	public boolean onCreateOptionsMenu(Menu theMenu, int theMenuId) {
		if (theMenu != null) {
			getMenuInflater().inflate(theMenuId, theMenu);
		}
		
		if (message != null && theMenu != null && message.buttons != null) {
			for (int i = 0; i < message.buttons.length; i++) {
				SMNotificationButton button = message.buttons[i];
			
				// Item id and order are both the array index, so selecting id 2 means
				// message.buttons[2] in executeButtonAction.
				theMenu.add(0, i, i, button.label);
			}
		}
		
		actionBarMenu = theMenu;
		
		return true;
	}
	
	void executeButtonAction(int theIndex) {
		if (message != null) {
			// theIndex must be a valid index into message.buttons.
			SMNotificationButton button = message.buttons[theIndex];
			
			getButtonFactory().onButtonClick(button, message);
		}
	}
	
	ButtonFactory getButtonFactory() {
		return new ButtonFactory(this);
	}
}
