package com.dalvavel.tracker;

import android.content.Context;
import android.os.Handler;

public class DalvavelAgent {

	ReportContainer reportContainer;
	private String TAG = "DalvavelAgent";
	private boolean debugMode;
	private Handler handler;
	private Runnable runnable;
	private int interval;
	
	// constructor with report interval
	/**
	 * 
	 * @param context - The activity/service
	 * @param appId - App Id from your app settings
	 * @param reportsInterval - Interval in seconds sending reports to the report server
	 */
	public DalvavelAgent(Context context, String appId,
			int reportsInterval) {
		reportContainer = new ReportContainer(context, appId); // initialise main agent engine class
		setInterval(reportsInterval); // set interval
		
		handler = new Handler();
		
		runnable = new Runnable() {
            public void run() {
               reportContainer.reportBuilder();
               sendReports();
               
            }
       };
       
       sendReports(); // initialise calling reportBuilder() and sending
	}
	
	public DalvavelAgent(Context context, String appId){
		reportContainer = new ReportContainer(context, appId); // initialise main agent engine class
	}

	
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		if (interval <= 0)
			this.interval = 60;
		else if (interval > 600)
			this.interval = 600;
		else
			this.interval = interval;
	}
	
	
	public void setDebugMode(boolean debug){
		this.debugMode = debug;
		
		reportContainer.setDebugMode(debugMode);
	}
	
	

	
	/**
	 * Put your View name here to track view
	 * @param viewName
	 */
	public void reportPageView(String viewName){
		reportContainer.addPageEvent(viewName);
	}
	
	
	/**
	 * Report event
	 * @param category - Event Category
	 * @param action - Event Action
	 * @param label - Event Label
	 */
	public void reportEvent(String category, String action, String label){
		reportContainer.addEvent(category, action, label);
	}
	
	/**
	 * 
	 * For LifeCycle:
	 * Call this function e.g on onPause() method in Activity to stop sending reports when App is in the background. 
	 *
	 */
	public void stopAgent(){
		if(handler!=null)
			handler.removeCallbacks(runnable);
	}
	
	/**
	 * For Timer:
	 * 
	 * Function to start sending reports. E.g call this on onResume() method in Activity
	 *
	 */
	public void sendReports(){
		// no timer without a report interval; a timer already posted is replaced, not doubled
		if(handler!=null) {
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, interval*1000); //convert seconds to milliseconds
		}
	}
	
	

}
