package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

/*package*/ class PermissionManager
{
	Context context;

	/**
	 * Same values as PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED, so the result of
	 * checkSelfPermission compares directly.
	 */
	static final int PERMISSION_DENIED = -1;
	static final int PERMISSION_GRANTED = 0;
	
	PermissionManager(Context theContext) {
		context = theContext;
	}
	
	/**
	 * Check if the request permissions have already been granted
	 */
	boolean hasPermissions(final String permissions[]) {
		boolean result = true;

		PackageManager pm = context.getPackageManager();
		// Stays 0 if the lookup fails, which skips the runtime check below and reports every
		// permission as granted.
		int targetSdkVersion = 0;
		try {
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
			if (info != null) {
				targetSdkVersion = info.targetSdkVersion;
			}
		}
		catch (Exception e) {
			SMLog.e("SM_SDK", "The app package was not found...", e);
		}

		//(Android < 6) Permissions are automatically granted during installation
		//(Android >= 6 && targetSdkVersion < 23) We need to give users the option to disable some permissions
		if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// An empty array also returns true.
			for (String permission : permissions) {
				// Short-circuits, so after the first denial the remaining permissions are not
				// checked.
				result = result && (ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED);
			}
		}

		return result;
	}
	
	/**
	 * Check if an explanation is needed (the user have denied it previously)
	 */
	boolean isExplanationNeeded(String permission) {
		// Always false for a non-Activity context, which sends checkAndManagePermissions straight
		// to requestPermissions.
		boolean shouldShowRequestPermissionRationale = false;
		
		if (context instanceof Activity) {
			//Display Explanation snackBar if the user have denied the permission
			shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permission);
		}
		else {
			SMLog.d("SM_SDK", "The context given is not an Activity!");
		}
		
		return shouldShowRequestPermissionRationale;
	}
	
	/**
	 * Display a snackbar to explain why the permission needs to be given by the user
	 */
	void displayExplanation(View view, int stringId, final String permissions[], final int id) {
		// The indefinite snackbar stays until dismissed; the request happens only when OK is
		// tapped.
		Snackbar snackbar = Snackbar.make(view, stringId, Snackbar.LENGTH_INDEFINITE);
		
		snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(permissions, id);
            }
		});
		
		snackbar.show();
	}
	
	/**
	 * Ask the user to grant the request permission
	 */
	void requestPermissions(final String permissions[], int id) {
		if (context instanceof Activity) {
			ActivityCompat.requestPermissions((Activity)context, permissions, id);
		}
		else {
			SMLog.d("SM_SDK", "The context given is not an Activity! The permission cannot be requested.");
		}
	}
	
	/**
	 * Check permissions, display an explanation if needed, or request permission
	 */
	boolean checkAndManagePermissions(View view, int stringId, String permissions[], int id) {
		// Returns false whenever any permission is missing; the outcome reaches the Activity's
		// permission result callback with the given id.
		if (hasPermissions(permissions)) {
			return true;
		} else {
			boolean explanationNeeded = false;
			
			for (String permission : permissions) {
				// One permission needing a rationale is enough to show the explanation for the
				// whole set.
				explanationNeeded = explanationNeeded || isExplanationNeeded(permission);
			}
			
			if (explanationNeeded) {
				displayExplanation(view, stringId, permissions, id);
			} else {
				requestPermissions(permissions, id);
			}
			
			return false;
		}
	}
}
