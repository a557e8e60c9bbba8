/*
 * Turns an install referrer into a stored event URL and then sends it in two stages. onReceive,
 * called for the install broadcast, builds the URL and commits it under "referrerUrl" in the
 * static preferences. It then broadcasts a private action. An instance built with a Context and
 * registered through registerCustomReceiver catches that action in ReffererReceiver, which asks
 * the Install Referrer service for click and install-begin timestamps and appends them. processUrl
 * then adds an advertising or Android ID, sends the hit, and on success drops the stored URL and
 * unregisters. The two instances share state only through the static preferences and the
 * TrackingManager singleton.
 */
package com.dortelix.hunt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLEncoder;

public class InstallReceiver extends BroadcastReceiver implements Constants 
{
    /**
     * Static, so the instance that stores the URL and the registered instance read and write the
     * same file; processUrl relies on it having been set by the constructor or onReceive.
     */
    private static SharedPreferences preferences;
    private Context t_context;
    public static boolean onRecieveCalled = false;
    /**
     * In the registered instance this is reloaded from storage by ReffererReceiver before
     * processUrl sends it.
     */
    private String installHitUrl = EVENT_URL_BASE_PATH;
    private ReffererReceiver reffererReceiver;
    public static final String version = "1.4";


    private String userAgent = null;
    private String androidId = null;

    public InstallReceiver()
	{} 

    /**
     * Only this constructor sets t_context and reffererReceiver. An instance made with the
     * no-argument constructor therefore cannot register the custom receiver.
     */
    public InstallReceiver(Context context)
    {
    	Log.i("tracker", "InstallReceiver initiated");
    	t_context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
                preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_MULTI_PROCESS); 
        else
                preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE); 

        reffererReceiver = new ReffererReceiver();
    }

    /**
     * Does nothing unless both the Context and the inner receiver exist, so only an instance
     * created by the Context constructor can listen for the private action.
     */
    public void registerCustomReceiver (){
    	if(t_context!=null && reffererReceiver!=null){
        		Log.i("tracker", "register new receiver with filter com.dortelix.hunt.track.process");
        		t_context.registerReceiver(reffererReceiver, new IntentFilter("com.dortelix.hunt.track.process"));
    	}
    }

    /**
     * The references are cleared even when unregistering throws, for example because the receiver
     * was never registered. This leaves TrackingManager.installReceiver null, so a later init can
     * create a fresh receiver.
     */
    public void unRegisterReceiver(){
		try{
			if(reffererReceiver!=null){
				if(t_context!=null){
					Log.i("tracker", "Inside unRegisterReceiver ");
					t_context.unregisterReceiver(reffererReceiver);
				}	
				reffererReceiver = null;
			}
			TrackingManager.getInstance().installReceiver = null;
		}catch(Exception e){
			e.printStackTrace();
			reffererReceiver = null;
			TrackingManager.getInstance().installReceiver = null;
			Log.i("tracker", "unRegisterReceiver Exception "+ e);	
		}

    }


    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Log.i("tracker", "InstallReceiver onReceive");
        t_context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
                preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_MULTI_PROCESS); 
        else
                preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE); 

        // Any other action is ignored, and so is an intent without a "referrer" extra.
        if (intent.getAction().equals ("com.android.vending.INSTALL_REFERRER")) 
        {
        	if (intent.hasExtra ("referrer")) 
        	{
	            try 
	            {
	                String referrerString = intent.getStringExtra ("referrer").trim();

	                // Keeps only the text after the first "^^"; for example "a^^b=c" becomes
	                // "b=c".
	                if (referrerString.contains("^^")) 
	                        referrerString = referrerString.substring(referrerString.indexOf("^^") +2);

                    Log.i("tracker", "referrerString extraction::"+referrerString);

	                // Resets to the base URL so a repeated call does not append to an earlier URL.
	                installHitUrl = EVENT_URL_BASE_PATH;

	                if (referrerString != null && !referrerString.equals("")) 
	                {
	                    // For example, a referrer "x y" adds "eventid=1001&rf=x+y", since
	                    // URLEncoder encodes spaces as "+". An empty referrer leaves only the
	                    // default query string, which starts with "&".
	                    installHitUrl += "eventid=1001&rf=" + URLEncoder.encode(referrerString.trim(), "UTF-8");
	                    // getDefaultQueryString reads clickId, so this hit and later event hits
	                    // also carry it as "rf".
	                    TrackingManager.getInstance().clickId = referrerString;
	                }

	                installHitUrl += TrackingManager.getInstance().getDefaultQueryString(t_context);

	                Log.i("tracker", "InstallReceiver onReceive store url");
	                // commit writes synchronously, so the URL is stored before the broadcast below
	                // can reach ReffererReceiver, which reads it back from storage.
	                preferences.edit().putString("referrerUrl", installHitUrl).commit();

	                Log.i("tracker", "start new receiver");

                    try{

	                    // Reaches ReffererReceiver only if some instance has registered it.
	                    // Otherwise the URL stays stored until TrackingManager.init sends it.
	                    Intent t_intent =  new Intent("com.dortelix.hunt.track.process");
		                t_context.sendBroadcast(t_intent);

                    }catch(Exception e){
                       e.printStackTrace();
                       Log.i("tracker", "start new receiver Exception: " + e);
                    }
	            } 
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	                Log.i("tracker", "Exception: " + e);
	            }
        	}
        }
    }

    /**
     * Runs on a worker thread because makeEventHit does blocking network I/O. The stored URL is
     * only checked for being present; the field installHitUrl, which includes the timestamps, is
     * what gets sent. "&advid" is added only when an advertising ID is known and the URL lacks
     * one. "&aid" is added only when no advertising ID is known and the fallback is enabled.
     */
    protected void processUrl(){
	    Log.i("tracker", "Inside processUrl ");
	    if (preferences.contains("referrerUrl") && !TextUtils.isEmpty(preferences.getString("referrerUrl", null))) 
	    {
            String referrerurl = installHitUrl;
            Log.i("tracker", "processUrl referrerUrl from storage ::"+referrerurl);
            if(TrackingManager.getInstance().advertiserId!=null && referrerurl.indexOf("&advid")==-1){
	             	try 
					{
					    referrerurl += "&advid="+ URLEncoder.encode(TrackingManager.getInstance().advertiserId,"UTF-8");
					}catch(Exception e) {}
			}
			else if(TrackingManager.getInstance().advertiserId==null && TrackingManager.getInstance().disableAndroidIdFallback==false)
			{
                try 
				{
					androidId = Settings.Secure.getString(t_context.getContentResolver(), Settings.Secure.ANDROID_ID);
					referrerurl += "&aid="+ URLEncoder.encode(androidId,"UTF-8");
				}catch(Exception e) {	}
			}


            Log.i("tracker", "processUrl referrerUrl::"+referrerurl);
            // Only a response that ends in 200 while online removes the stored URL and the
            // receiver. Otherwise both stay, and the URL is retried by the next
            // TrackingManager.init.
            if(TrackingManager.getInstance().isConnected(t_context) && TrackingManager.getInstance().makeEventHit(referrerurl)){
            	preferences.edit().remove("referrerUrl").commit();
            	unRegisterReceiver();
            }

	    }else{
	    	// Nothing is stored, so there is nothing to wait for.
	    	unRegisterReceiver();
	    }
    }

    /**
     * A non-static inner class, so it writes the outer installHitUrl and calls the outer
     * processUrl.
     */
    protected class ReffererReceiver extends BroadcastReceiver{

        InstallReferrerClient mReferrerClient;

        public ReffererReceiver(){
            	super();
        }

        @Override
        public void onReceive(Context context, Intent intent) 
        {
		    try{
			    Log.i("tracker", "ReffererReceiver onReceive");

			// Create installreferrer client instance
			    mReferrerClient = InstallReferrerClient.newBuilder(context).build();
			    mReferrerClient.startConnection(new InstallReferrerStateListener() {
			        @Override
			        public void onInstallReferrerSetupFinished(int responseCode) {
			            switch (responseCode) {
			                case InstallReferrerClient.InstallReferrerResponse.OK:
			                    // Connection established
			                    try {
                                    // The details are read before the connection is ended, since
                                    // the client cannot be queried after endConnection.
                                    ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                    mReferrerClient.endConnection();
			                        
                                    long click_timestamp =  response.getReferrerClickTimestampSeconds();
			                        long ib_timestamp = response.getInstallBeginTimestampSeconds();
			                        
                                    Log.i("tracker", "ReferrerDetails:: getInstallBeginTimestampSeconds::"+ib_timestamp+" getReferrerClickTimestampSeconds:"+click_timestamp);
			                        
                                    // Falls back to the current field if nothing is stored.
                                    installHitUrl = preferences.getString("referrerUrl", installHitUrl);
                                    // Timestamps are in seconds; a value of 0 is appended as
                                    // "&rct=0".
                                    installHitUrl +=  "&rct="+URLEncoder.encode(""+click_timestamp);  
			                        installHitUrl +=  "&ibt="+URLEncoder.encode(""+ib_timestamp);
			                        
                                    new Thread(){
			                            public void run(){
			                                processUrl();
			                            }
			                        }.start();
			                        
			                    } catch (RemoteException e) {
			                        e.printStackTrace();
			                    }
			                    break;
			                // For this code and the next, nothing is sent here and the stored URL
			                // stays, so TrackingManager.init can later send it without "rct" and
			                // "ibt".
			                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
			                    // API not available on the current Play Store app.
			                    Log.i("tracker", "ReferrerDetails::FEATURE_NOT_SUPPORTED");
			                    break;
			                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
			                    // Connection couldn't be established.
			                    Log.i("tracker", "ReferrerDetails::SERVICE_UNAVAILABLE");
			                    break;
			            }
			        }
			        @Override
			        public void onInstallReferrerServiceDisconnected() {
			            Log.i("tracker", "ReferrerDetails::onInstallReferrerServiceDisconnected");
			        }
			    });
			}catch(Exception e){
				e.printStackTrace();
				Log.i("tracker", "ReffererReceiver onReceive Exception:: "+e);
			}
        }
	}//ReffererReceiver

}
