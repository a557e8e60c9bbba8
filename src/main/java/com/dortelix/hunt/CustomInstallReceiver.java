/*
 * Handles the Play install-referrer broadcast only once per install, using an "isFirstTime" flag
 * in the "InstallReferrer" preferences. A referrer that starts with a fixed prefix is cut down to
 * the text after "^^" and handed to an InstallReceiver that is called directly. After that, the
 * same intent is passed on, by reflection, to the app's other receivers for that action, as far as
 * the PASS_REFERRER_TO meta-data allows.
 */
package com.dortelix.hunt;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;

public class CustomInstallReceiver extends BroadcastReceiver 
{
	/**
	 * Set from the PASS_REFERRER_TO meta-data: "NONE" stops forwarding, "ONLY_NEXT" stops after
	 * the first matching receiver, and any other value, such as this default, forwards to all of
	 * them.
	 */
	private String passReferrerTo = "ALL";
	private final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i("tracker", "CustomInstallReceiver onReceive");
		SharedPreferences preferences;

		// MODE_MULTI_PROCESS exists from Honeycomb on, so older devices fall back to MODE_PRIVATE
		// on the same file.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_MULTI_PROCESS);
		else
			preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE);

		if (preferences.getBoolean("isFirstTime", true)) 
		{
			if (intent.getAction().equals(INSTALL_REFERRER_ACTION)) 
			{
				// The flag is cleared before any processing, so a later broadcast is ignored even
				// if the steps below throw.
				preferences.edit().putBoolean("isFirstTime", false).commit();
				String referrer = intent.getStringExtra("referrer");
				Log.i("tracker", "CustomInstallReceiver referrer:" + referrer);

				if (referrer != null) 
				{
					// Only referrers carrying this prefix reach InstallReceiver. For example,
					// "<prefix>abc^^src=x" is passed on as "src=x", and a referrer with no "^^" is
					// passed on as an empty string.
					if (referrer.toLowerCase().startsWith("9a115815")) 
					{
						InstallReceiver install_receiver = new InstallReceiver();

						if (referrer.indexOf("^^") != -1) 
						{
							referrer = referrer.substring(referrer.indexOf("^^") + 2, referrer.length());
							// The intent itself is changed, so the receivers it is forwarded to
							// below also get the trimmed referrer.
							intent.putExtra("referrer", referrer);
						} 
						else
							intent.putExtra("referrer", "");

						install_receiver.onReceive(context, intent);
					}
				}

				try 
				{
					ActivityInfo ai = context.getPackageManager().getReceiverInfo(new ComponentName(context, getClass().getName()), PackageManager.GET_META_DATA);

					if (ai.metaData != null) 
					{
						if (ai.metaData.containsKey("PASS_REFERRER_TO")) 
						{
							passReferrerTo = ai.metaData.getString("PASS_REFERRER_TO");
						}
					}
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					e.printStackTrace();
				}

				if (!passReferrerTo.equals("NONE")) 
				{
					Iterator<ResolveInfo> iterator = context.getPackageManager().queryBroadcastReceivers(new Intent(INSTALL_REFERRER_ACTION), 0).iterator();

					while (true) 
					{
						if (!iterator.hasNext()) 
						{
							break;
						}

						ResolveInfo resolveInfo = iterator.next();
						String action = intent.getAction();

						// Skips receivers from other packages and this class itself, so only the
						// app's own receivers are invoked and this one does not call itself again.
						if (!resolveInfo.activityInfo.packageName.equals(context.getPackageName()) || !INSTALL_REFERRER_ACTION.equals(action) || getClass().getName().equals(resolveInfo.activityInfo.name))
							continue;

						try 
						{
							((BroadcastReceiver) Class.forName(resolveInfo.activityInfo.name).newInstance()).onReceive(
									context, intent);

						} 
						catch (InstantiationException instantiationException) 
						{
							instantiationException.printStackTrace();
						} 
						catch (IllegalAccessException illegalAccessException) 
						{
							illegalAccessException.printStackTrace();
						} 
						catch (ClassNotFoundException classNotFoundException) 
						{
							classNotFoundException.printStackTrace();
						}

						// Returns after the first receiver that passed the filter, even when
						// creating that receiver failed.
						if (passReferrerTo.equals("ONLY_NEXT"))
							return ;
					}
				}
			}
		}
	}
}
