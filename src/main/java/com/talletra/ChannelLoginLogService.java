/*
 * Queues log URLs sent by start intents and requests them one at a time over HTTP. onStart hands
 * each URL to addLogTypeWithStr, which appends it with a delay to two parallel lists. nextLogType
 * posts the head to myHandler after that delay, and the handler runs TaskLogAsync for the request.
 * The LOG_END message that the task sends back removes the head and starts the next URL, while the
 * isLogging flag keeps only one URL in flight.
 */
package com.talletra;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.login.Tools;

import java.util.ArrayList;

import org.apache.http.HttpEntity;

public class ChannelLoginLogService extends Service {
	public static String LOGIN_LOG_TYPE = "login_log_type";
	public static String LOGIN_LOG_TYPE_STR = "login_log_type_str";
	private static int LOGIN_LOG_TYPE_0 = 4532;
	/**
	 * Consecutive values 4533, 4534 and 4535 derived from the private base 4532.
	 */
	public static int LOGIN_LOG_TYPE_1 = LOGIN_LOG_TYPE_0 + 1;
	public static int LOGIN_LOG_TYPE_2 = LOGIN_LOG_TYPE_1 + 1;
	public static int LOGIN_LOG_TYPE_3 = LOGIN_LOG_TYPE_2 + 1;
	
	private ArrayList<String> loginTypes = null;	//待上报的地址
	/**
	 * Index-aligned with loginTypes; both lists are added to and removed from together.
	 */
	private ArrayList<Long> delayTimes  = null;	//每个地址对应的延时
	private long lastAddTime = 0;
	private boolean isLogging = false;
    public ChannelLoginLogService() {
    	loginTypes = new ArrayList<String>();
    	delayTimes = new ArrayList<Long>();
    	isLogging = false;
    	lastAddTime = 0;
    }


	@Override
    public IBinder onBind(Intent arg0) {
	    return null;
    }
	@Override
    public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	    
	    Log.e("555", "service onStart");
	    
	    if(intent == null){
	    	return;
	    }
	    String url = intent.getStringExtra(LOGIN_LOG_TYPE_STR);
	    
	    Log.e("555", "service url = " + url);
	    if(url != null && url.length() > 0){
	    	addLogTypeWithStr(url);
	    }
    }
	
	@Override
	public void onCreate() {
	    
	    super.onCreate();
	}
	


	@Override
	public void onDestroy() {
	    
	    super.onDestroy();
	}
	
	public void addLogTypeWithStr(String url){
    	// The first URL, or one arriving at an empty queue, waits 10 ms; a later one waits the
    	// time since the previous add, e.g. URLs added at 1000 ms and 1500 ms give the second a
    	// 500 ms wait after the first finishes.
    	if(lastAddTime == 0 || loginTypes.size() <= 0){
    		delayTimes.add(10L);
    	}else{
    		long dur = System.currentTimeMillis() - lastAddTime;
    		delayTimes.add(dur );
    	}
    	loginTypes.add(url);
    	lastAddTime = System.currentTimeMillis();
    	Log.e("555", "service addLogTypeWithStr");
    	nextLogType();
	}
	
	public void nextLogType(){
		if(isLogging){
			return;
		}
		if(loginTypes == null || loginTypes.size() <= 0){
			return;
		}
		String url = loginTypes.get(0);
		Long delayTime = delayTimes.get(0);
		if(url != null && url.length() > 0){
			Log.e("555", "service sendMessageDelayed");
			// taken from here on, so a url queued before this one is sent waits for it
			isLogging = true;
	    	Message msg = new Message();
	    	msg.what = LOG_START;
	    	msg.obj = url;
	    	myHandler.sendMessageDelayed(msg, delayTime);
		}else{
			// Empty entries are dropped and the next head is tried right away.
			loginTypes.remove(0);
			delayTimes.remove(0);
			nextLogType();
		}
	}
	
    private void startLog(String url){
    	TaskLogAsync asy = new TaskLogAsync();
		asy.execute(url);
    }
    
    public class LocalBinder extends Binder{
    	ChannelLoginLogService getService(){
    		return ChannelLoginLogService.this;
    	}
    }
    
    public static final int LOG_START = 344;
    public static final int LOG_END = 345;
    
	/**
	 * Bound to the thread that creates the service, so LOG_START and LOG_END are handled there,
	 * one after another.
	 */
	Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
           case LOG_START:
        	   {
        		   startLog((String)msg.obj);
        	   }
        	   break ;
           case LOG_END:
        	   {
        		   // Cleared before the head is removed so the following nextLogType call can send
        		   // the next URL.
        		   isLogging = false;
        		   loginTypes.remove(0);
        		   delayTimes.remove(0);
        		   nextLogType();
        	   }
        	   break ;
            }
        }
}; 
	
	class TaskLogAsync extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
        	String url = params[0];
        	if(url != null && url.length() > 0){
        		isLogging = true;
	        	Log.e("555", "login log url = " + url);
	    		// The result is only logged; LOG_END is sent whether or not the request returned
	    		// an entity, so a failed URL is not retried.
	    		HttpEntity entity = Tools.connectToURL(getApplicationContext(), url);
	    		if(entity == null){
	    			Log.e("555", "login log: entity = null");
	    		}else{
	    			Log.e("555", "login log: entity != null");
	    		}
	    		myHandler.sendEmptyMessage(LOG_END);
        	}
            return null;
        }

    }
}
