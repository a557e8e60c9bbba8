/*
 * Keeps process-wide tracking state in one lazily created instance: the context, the advertising
 * ID, the click ID, the user agent and the "InstallReferrer" preferences. init must run first. It
 * loads the preferences and, on a background thread, fetches the advertising ID by reflection. It
 * then either sends an install URL left stored by InstallReceiver or registers an InstallReceiver
 * to wait for one. trackEvent and InstallReceiver build URLs from getDefaultQueryString, and
 * makeEventHit sends each one with a GET that follows redirects manually.
 */
package com.dortelix.hunt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class TrackingManager implements Constants
{
    /**
     * Set only by init. Until then, isConnected gets a null context and returns false, so
     * trackEvent sends nothing.
     */
    public Context m_context = null;
    /**
     * Stays null when the lookup fails or limit-ad-tracking is on, which makes URLs fall back to
     * the Android ID unless disableAndroidIdFallback is set.
     */
    public String advertiserId = null;
    /**
     * Non-null while a receiver is waiting for the install action.
     * InstallReceiver.unRegisterReceiver and invalidate clear it.
     */
    public InstallReceiver installReceiver;
    SharedPreferences preferences;
    private boolean isLimitAdTrackingEnabled = true;
    public boolean disableAndroidIdFallback = false;
    private String androidId = null;
    /**
     * Rebuilt from empty on each getDefaultQueryString call.
     */
    private String queryString="";
    public String clickId = null;
    /**
     * Null until the main-thread WebView lookup in getDefaultQueryString has run once.
     */
    public String userAgent = null;

    private static TrackingManager singleton = null;

    private TrackingManager() {}

    public synchronized static TrackingManager getInstance(){

        if(singleton == null)
            singleton = new TrackingManager();
        return singleton;
    }


    /**
     * init's background thread reads this flag, so it takes effect for the stored URL only if it
     * is set before init.
     */
    public void disableAndroidIdFallbackOnNoAdvertisementId(boolean shouldDisable){
        disableAndroidIdFallback = shouldDisable;
        Log.i("tracker", "TrackingManager enableAndroidId: " + disableAndroidIdFallback);
    }

    @SuppressLint("InlinedApi")
    public void init(Context context){
        m_context=context;
        Log.i("tracker", "TrackingManager init");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
                preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_MULTI_PROCESS); 
        else
                preferences = context.getSharedPreferences("InstallReferrer", Context.MODE_PRIVATE); 

        // Network and ID lookups block, so the whole sequence runs off the calling thread.
        new Thread()
        {
            public void run() 
            {
                Log.i("tracker", "TrackingManager Pulling GAID");
        		if(TrackingManager.getInstance().advertiserId == null) {
        			try {
                        // AdvertisingIdClient is looked up by reflection so Play Services stays optional
                        Class[] paramContext = {android.content.Context.class};
                        // Throws when the class is absent; the catch below then leaves
                        // advertiserId null.
                        Method getAdvertisingIdInfoMethod = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo",paramContext);
                        Object googleAdInfoObject = getAdvertisingIdInfoMethod.invoke(null, TrackingManager.getInstance().m_context);
                        Class[] paremeterTypes = new Class[0];
                        Class googleAdInfoObjectClass = googleAdInfoObject.getClass();
                        Method isLimitAdTrackingEnabledMethod = googleAdInfoObjectClass.getMethod("isLimitAdTrackingEnabled",paremeterTypes);
    				    boolean isLAT = (Boolean) isLimitAdTrackingEnabledMethod.invoke(googleAdInfoObject);
    				          				    
                        Log.i("tracker", "isLimitAdTrackingEnabled is ====> "+isLAT);
    				    TrackingManager.getInstance().isLimitAdTrackingEnabled = isLAT;
						// With limit-ad-tracking on, the ID is deliberately not read and
						// advertiserId is reset to null.
						if (TrackingManager.getInstance().isLimitAdTrackingEnabled == false) {

						    Method getIdMethod = googleAdInfoObjectClass.getMethod("getId",paremeterTypes);
							TrackingManager.getInstance().advertiserId = (String) getIdMethod.invoke(googleAdInfoObject);

       						if (TrackingManager.getInstance().advertiserId != null)
       							Log.d("tracker", "GAID: "+TrackingManager.getInstance().advertiserId);        				
                            else
                                Log.i("tracker", "Can't get GAID");
       					} else {
       					    TrackingManager.getInstance().advertiserId = null;
							Log.i("tracker", "isLimitAdTrackingEnabled Enabled"); 
       					}

                    } catch (Exception e) {
    					e.printStackTrace();
        			}

        		}

         	   // A non-empty "referrerUrl" means an install URL was stored earlier but never sent
         	   // successfully.
         	   if (TrackingManager.getInstance().preferences.contains("referrerUrl") && !TextUtils.isEmpty(TrackingManager.getInstance().preferences.getString("referrerUrl", null))) 
	    		   {
         	            String referrerurl = TrackingManager.getInstance().preferences.getString("referrerUrl", null);
         	            Log.i("tracker", "TrackingManager referrerUrl from storage::"+referrerurl);
        		    	if(TrackingManager.getInstance().advertiserId!=null && referrerurl.indexOf("&advid")==-1)
        				{
        					try 
        					{
        					    referrerurl += "&advid="+ URLEncoder.encode(TrackingManager.getInstance().advertiserId,"UTF-8");
        					}catch(Exception e) {}
        				}
        				else if(TrackingManager.getInstance().advertiserId==null && disableAndroidIdFallback==false)
        				{
        					try 
        					{
        						androidId = Settings.Secure.getString(TrackingManager.getInstance().m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        						referrerurl += "&aid="+ URLEncoder.encode(androidId,"UTF-8");
        					}catch(Exception e) {	}
        				}

         	            Log.i("tracker", "TrackingManager referrerUrl::"+referrerurl);
         	            // The URL is removed only after a successful hit, so a failed send is
         	            // retried on the next init.
         	            if(TrackingManager.getInstance().isConnected(TrackingManager.getInstance().m_context) && makeEventHit(referrerurl))
         	            	TrackingManager.getInstance().preferences.edit().remove("referrerUrl").commit();
        		
        	    		} else {
                            Log.i("tracker", "TrackingManager registerCustomReceiver");
        	    			// Creates and registers a waiting receiver only if none exists, so
        	    			// repeated init calls do not register twice.
        	    			if(InstallReceiver.onRecieveCalled==false && TrackingManager.getInstance().installReceiver==null){
            		    		TrackingManager.getInstance().installReceiver = new InstallReceiver(m_context);
            		    		TrackingManager.getInstance().installReceiver.registerCustomReceiver();
        	    			}
        	    		}
            }
        }.start();
        Log.i("tracker", "TrackingManager process initiated end!!!!");
    }

    /**
     * Exceptions from unregistering are swallowed; the field is still nulled only when no
     * exception occurred.
     */
    public void invalidate(){
    try{

        if(installReceiver!=null){
            installReceiver.unRegisterReceiver();
            installReceiver = null;
        }
    }catch(Exception e){ }

    }

    public boolean isConnected(Context context) 
    {
        try 
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Counts a network that is still connecting as connected. A null context or service
            // lands in the catch and yields false.
            return ni != null && ni.isConnectedOrConnecting();
        } 
        catch (Exception e) 
        {
        }
        return false;
    }

    /**
     * Returns at once. When offline at call time the event is dropped, not stored. For example,
     * trackEvent("buy", "5") sends the base URL plus "&eventName=buy&eventid=5" and the default
     * query string; a null name or value omits its parameter.
     */
    public void trackEvent(final String eventName,final String eventValue)
    {
        if(isConnected(m_context)){
        new Thread()
        {
            public void run() 
            {
								try
								{
									String url =  "";
									if(eventName!=null)
										url +=  "&eventName=" + URLEncoder.encode(eventName,"UTF-8");
									if(eventValue!=null)
										url +=  "&eventid=" + URLEncoder.encode(eventValue,"UTF-8");
									
									url += getDefaultQueryString(m_context);
									
									makeEventHit(EVENT_URL_BASE_PATH + url);
								} 
								catch (Exception e)
								{
									e.printStackTrace();
								}
            	}
             }.start();
        }
    }
	
	 /**
	  * Builds "&advid", "&rf", "&an", "&m" and "&ua" in that order, skipping any that are null or
	  * throw. On the first call userAgent is null, so the result has no "&ua". The posted task
	  * only caches userAgent for later calls, because the string returned here is already fixed
	  * and the next call resets queryString.
	  */
	 public synchronized String getDefaultQueryString(Context context){

			queryString = "";
			try
			{
				if(advertiserId!=null)
				queryString +=  "&advid=" + URLEncoder.encode(advertiserId,"UTF-8");
			} 
			catch (Exception ignored) {}
			try
			{
				if(clickId!=null)
						queryString +=   "&rf=" + URLEncoder.encode(clickId,"UTF-8");
			} 
			catch (Exception ignored) {}
			try 
			{
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				String applicationName = (String)ai.loadLabel(pm);
				
				if(applicationName!=null)
					queryString +=  "&an=" + URLEncoder.encode(applicationName.trim(),"UTF-8");
			} 
			catch (Exception ignored) {}
			try 
			{
				String model = android.os.Build.MODEL;
				if(model!=null)
					queryString +=   "&m=" + URLEncoder.encode(model.trim(),"UTF-8");
			} 
			catch (Exception ignored) {}
			//for user agent
			try
			{
				if(userAgent!=null) {
					queryString +=  "&ua=" + URLEncoder.encode(userAgent.trim(),"UTF-8");
				}  
			} 
			catch (Exception ignored) {}
			
			if(userAgent!=null)
				return queryString;
			
			//UIthread for userAgent
			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    @Override
			    public void run() {
			    	try
					{
			    		// A WebView must be created on the main thread, which is why this runs
			    		// through a main-looper Handler; a null m_context makes it throw and is
			    		// ignored.
			    		WebView webView = new WebView(m_context);
			    		userAgent = webView.getSettings().getUserAgentString();
			    		if(userAgent!=null) {
							synchronized (TrackingManager.this) { queryString +=   "&ua=" + URLEncoder.encode(userAgent.trim(),"UTF-8"); }
			    		}
					} 
					catch (Exception ignored){
					}
			    }
			});
			return queryString;
		}// getDefaultQueryString

	/**
	 * Performs blocking I/O and must not run on the main thread. Automatic redirects are off, so
	 * codes 300, 301, 302, 303 and 307 are followed by hand through the Location header; for
	 * example, a 302 then a 200 returns true. A redirect without Location makes new URL(null)
	 * throw, which returns false.
	 */
	protected boolean makeEventHit(String urlString) 
    {
        try 
        {
            int response;
           
             do 
             {
                Log.i("tracker", "makeEventHit urlString: "+ urlString);
                
                URL tempUrl = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) tempUrl.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestMethod("GET");
                connection.connect();
                response = connection.getResponseCode();
                String location = connection.getHeaderField("location");
                connection.disconnect();
                Log.i("tracker", "makeEventHit responseCode: "+ response);
                
                if (response == HttpURLConnection.HTTP_OK) 
                        break;
                
                else if (response == 307 || response == HttpURLConnection.HTTP_MULT_CHOICE || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_SEE_OTHER)
                {
                        urlString = location;
                        continue;
                }
                else
                        break;
            } while (true);
             // Any final code other than 200, such as 204 or 404, counts as failure.
             return response == HttpURLConnection.HTTP_OK;
        } catch (Exception e)
        {
            Log.i("tracker", "makeEventHit response Exception: "+ e);
            e.printStackTrace();
        }
        return false;
    }
}
