package com.dalvavel.tracker;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportContainer {
	
	
	private final String TAG = "ReportContainer";

	private final DalvavelSQLiteHelper dbHelper;
	private long firstRunTime, previousTime, currentTime;
	private String appId;
	private Context mContext;
	private boolean debugMode=false;
    
    private static int timeoutConnection = 100000;
    private static int timeoutSocket = 150000;
	
	
	public ReportContainer(Context context, String appId){
		this.appId=appId; 
		this.mContext=context;
		
		dbHelper = DalvavelSQLiteHelper.getInstance(context);
		loadSession();
		
		if(!dbHelper.isInstallationNoteCreated()){
			if(debugMode) Log.i(TAG, "Installation note not present, creating...");
			DeviceUuidFactory deviceIdFactory = new DeviceUuidFactory(context);
			String deviceId = deviceIdFactory.getDeviceUuid().toString();
			dbHelper.addInstallationNote(appId,deviceId);
			addEvent("Application", "firstRun", "Dalvavel"); // first run report
		}else if(debugMode)
			Log.i(TAG, "Installation note present");
		   
		SharedPreferences settings = context.getSharedPreferences("DalvavelTrackerPrefs", Context.MODE_PRIVATE);
		if(settings.getBoolean("DalvavelTrackerFirstRun", true)){
			if(debugMode) Log.i(TAG, "First run");
			//first run, send info to server start
			new SendFirstLaunchReportTask().execute("");
		}else{
			if(debugMode) Log.i(TAG, "Not first run");
		}
	}
	
	
	
	public void event(){
		
	}
	
	public void addPageEvent(String event_name){
		loadSession(); updateSession();
		
		dbHelper.addPageViewReport(appId, event_name,
				firstRunTime, 
				previousTime, 
				currentTime, 
				System.currentTimeMillis()/1000,
				mContext.getResources().getDisplayMetrics().widthPixels, mContext.getResources().getDisplayMetrics().heightPixels);	
	}
	
	public void addEvent(String category, String action, String label){
		loadSession(); updateSession();
		
		dbHelper.addEventReport(appId, category, action, label,
				firstRunTime, 
				previousTime, 
				currentTime, 
				System.currentTimeMillis()/1000,
				mContext.getResources().getDisplayMetrics().widthPixels, mContext.getResources().getDisplayMetrics().heightPixels);	
	}
	
	
	public void loadSession(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor mCursor = db.query("session", null, null, null, null, null, null);
		
		if(mCursor.moveToFirst()) {
			firstRunTime= mCursor.getLong(1);
			previousTime= mCursor.getLong(2);
			currentTime=mCursor.getLong(3);
			mCursor.close();
		} else {
			mCursor.close(); //close before update
			
			// initialize session 
			ContentValues cv = new ContentValues();
			cv.put("first_run_time", 0L); 
			cv.put("previous_time", 0L); 
			cv.put("current_time", 0L); 
			db.insert("session", null, cv);
		}
	}
	
	
	public void updateSession(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("session", null, null);
		
		if(firstRunTime==0){ // first run ever
			long time = System.currentTimeMillis()/1000; 
			firstRunTime = time; 
			previousTime = time; 
			currentTime = time;
		} else {
			previousTime=currentTime;
			currentTime = System.currentTimeMillis()/1000; // move current to previous and check if conflict with previous time
			if(currentTime==previousTime) currentTime++;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("first_run_time", firstRunTime); 
		cv.put("previous_time", previousTime); 
		cv.put("current_time", currentTime); 
		db.insert("session", null, cv);
	}
	
	
	
	
	
	
	public void reportBuilder(){
		JSONObject dalvavelReport = new JSONObject(); 
		
		JSONArray eventReports = dbHelper.buildEeventReports();
		
		JSONArray pageViewReports = dbHelper.buildPageViewReports();
		
		JSONObject phoneAndNetworkReport = buildPhoneAndNetworkReport();
		JSONObject applicationReport = buildApplicationReport();
		
		
		try {
			dalvavelReport.put("eventReports", eventReports);
			dalvavelReport.put("applicationReport", applicationReport);
			dalvavelReport.put("phoneAndNetworkReport", phoneAndNetworkReport);
			dalvavelReport.put("pageViewReports", pageViewReports);			
		}  catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String data = dalvavelReport.toString();
			
			if(dbHelper.fetchPageViewCount()==0 && dbHelper.fetchEventCount()==0){
				if(debugMode) Log.i(TAG, "No reports to send");
			}else{
				if(debugMode) Log.i(TAG, "Original json  "+dalvavelReport.toString(1));
				
				new SendReport(mContext, debugMode).execute(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public JSONObject buildPhoneAndNetworkReport(){
		JSONObject phoneAndNetworkReport = new JSONObject(); 
		if(debugMode) Log.i(TAG, "Building phone and network report");
		
		final String OS = "Android";
		final String PhoneModel = android.os.Build.MODEL;
		final String PhoneManufacturer = android.os.Build.MANUFACTURER;
		final String AndroidVersion = android.os.Build.VERSION.RELEASE;

		try {
			
			phoneAndNetworkReport.put("os", OS);

			if (PhoneModel != null)
				phoneAndNetworkReport.put("phoneModel", PhoneModel);
			else
				phoneAndNetworkReport.put("phoneModel", "unknown");
			
			if (PhoneManufacturer != null)
				phoneAndNetworkReport.put("phoneManufacturer", PhoneManufacturer);
			else
				phoneAndNetworkReport.put("phoneManufacturer", "unknown");
			
			if (AndroidVersion != null)
				phoneAndNetworkReport.put("osVersion", AndroidVersion);
			else
				phoneAndNetworkReport.put("osVersion", "unknown");
			
			TelephonyManager tMgr =(TelephonyManager)  mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr.getSimOperatorName() != null)
				phoneAndNetworkReport.put("operator", tMgr.getSimOperatorName());
			else
				phoneAndNetworkReport.put("operator", "unknown");
			
			if (debugMode) Log.i(TAG, phoneAndNetworkReport.toString(1));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return phoneAndNetworkReport;
		
	}
	
	
	
	public JSONObject buildApplicationReport(){
		JSONObject applicationReport = new JSONObject(); 
		
		String packageName;
		int versionCode;
		String versionName;
		 
		PackageManager manager = mContext.getPackageManager();
		try {
		    PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
		    packageName = info.packageName;
		    versionCode = info.versionCode;
		    versionName = info.versionName;
		    
		    if(packageName!=null)
		    	applicationReport.put("packageName", packageName);
		    else
		    	applicationReport.put("packageName", "unknown");
		    
		    if(versionName!=null)
		    	applicationReport.put("versionName", versionName);
		    else
		    	applicationReport.put("versionName", "unknown");
		    applicationReport.put("versionCode", versionCode);
		    applicationReport.put("firstTime", firstRunTime);
		    applicationReport.put("appId", appId);
		    applicationReport.put("userId", dbHelper.getUserId());
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return applicationReport;
	}
	
	
	
	public void setDebugMode(boolean debug){
		this.debugMode = debug;
		dbHelper.setDebugMode(debugMode);
	}
	
	
	
	private class SendFirstLaunchReportTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... arg) {
			return fetchJavascriptSrc();
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			runJavascriptInWebview(result);
		}
		
	}
	
	
	
	/**
	 * Sends the query string returned by the page script to the server
	 *
	 */
	private void sendFirstLaunchReport(String url){
		try {
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			
			url = "http://mob.tracker-backend.example/inst/"+appId+"?"+url+"&uuid="+dbHelper.getUserId();
			
			if (debugMode) Log.i(TAG, "First launch url = " +url);
			
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			
			if(response != null) {
				if(debugMode) Log.i(TAG, "First launch report status = " + response.getStatusLine().getStatusCode());
				if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
					SharedPreferences settings = mContext.getSharedPreferences("DalvavelTrackerPrefs", Context.MODE_PRIVATE);
					settings.edit().putBoolean("DalvavelTrackerFirstRun", false).commit();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void runJavascriptInWebview(String jsString) {
		
		final DalvavelWebViewClient dalvavelWebViewClient = new DalvavelWebViewClient();
		final DalvavelJavaScriptInterface dalvavelJavaScriptInterface = new DalvavelJavaScriptInterface();		
		final WebView dalvavelWebView =  new WebView(mContext);
		
		dalvavelWebView.addJavascriptInterface(dalvavelJavaScriptInterface, "HTMLOUT");
		dalvavelWebView.getSettings().setJavaScriptEnabled(true);
		dalvavelWebView.setWebViewClient(dalvavelWebViewClient);
		dalvavelWebView.loadDataWithBaseURL(null, jsString, "text/html", "utf-8", null);

	}
	
	
	private class DalvavelWebViewClient extends WebViewClient {

	     @Override
	     public boolean shouldOverrideUrlLoading(WebView view, String url) {
	         return false; // then it is not handled by default action
	    }
	     
	     @Override
	     public void onPageFinished(WebView view, String url) {
	    	 if(debugMode) Log.i(TAG, "Page finished");
	    	 view.loadUrl("javascript:"+"HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML)");
	         super.onPageFinished(view, url);
	     }  
	}
	
	
	private class DalvavelJavaScriptInterface {
	    
	    @JavascriptInterface
	    public void processHTML(String html)
	    {
	        if(debugMode) Log.i(TAG, "Process Html "+html);
	        try {
		        JSONObject result_json = new JSONObject(html); 
				
				if(result_json.has("url")){
					final String url = result_json.getString("url");
					
					Thread thread = new Thread(){
						@Override
						public void run(){
							try {
								sendFirstLaunchReport(url);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
				}
		        
	        }catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	
	private String fetchJavascriptSrc(){
		String result = "";
		
		try {

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		    HttpGet httpget = new HttpGet("http://mob.tracker-backend.example/inst_js.html");
		    HttpResponse response = httpclient.execute(httpget);
		    
		    if(response != null)
		    {            
	            JSONObject json_get = new JSONObject(readString(response.getEntity().getContent()));
	            
	            if(json_get.has("js"))
	            {
	                result = json_get.getString("js");
	            }
		    }
			
			

		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	public static String readString(final InputStream inputStream)  throws IOException {
		ByteArrayOutputStream into = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; 0 < (n = inputStream.read(buf));) {
			into.write(buf, 0, n);
		}
		into.close();
		return new String(into.toByteArray(), "UTF-8");
	}
	
	
}
