/*
 * Runs as an IntentService that turns a mode number from the starting intent into one system
 * notification. onHandleIntent reads the mode on the worker thread and passes it to showAlert.
 * showAlert picks the matching string resource, builds a custom-layout notification and posts it
 * with a tap action that opens LoginActivity.
 */
package com.login;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fenlaria.yksg.uc.R;

import java.util.Calendar;

/**
 * Shows the alert notification.
 */
public class AlertService extends IntentService{

	public static final String EXTRA_MODE = "mode";
	
	public static final int MODE_ENERGY = 0;
	public static final int MODE_POWER = 1;
	public static final int MODE_MARKET = 2;
	public static final int MODE_GIFT = 3;
	public static final int MODE_UNLOGIN = 4;
	
	public AlertService() {
		this(LoginConnect.class.getName());
	}
	
	public AlertService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			// An intent without the extra is treated as MODE_ENERGY.
			int mode = intent.getIntExtra(EXTRA_MODE, MODE_ENERGY);
			Logger.d("onHandleIntent:"+mode);
			showAlert(this, mode);
		}
	}
	
	private void showAlert(Context context, int mode){
		getResources().getString(R.string.app_name);
		String message = "";
		// A mode outside 0 to 4 leaves the message empty, so the notification is still posted,
		// with blank text.
		switch(mode){
			case MODE_ENERGY:
				message = getResources().getString(R.string.energy);
				break;
			case MODE_POWER:
				message = getResources().getString(R.string.power);
				break;
			case MODE_MARKET:
				message = getResources().getString(R.string.market);
				break;
			case MODE_GIFT:
				message = getResources().getString(R.string.gift);
				break;
			case MODE_UNLOGIN:
				message = getResources().getString(R.string.unlogin);
				break;
		}
		
		NotificationManager mNM =(NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		
		Notification mNotification = new Notification(R.drawable.icon, "", 0);			
		mNotification.contentView = new RemoteViews(getPackageName(),R.layout.view_notification_layout);
		mNotification.contentView.setTextViewText(R.id.text,message);
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		
		Calendar c = Calendar.getInstance();
		// Sound is added only from 9:00 on; at 07:30, for example, HOUR_OF_DAY is 7 and AM_PM is
		// AM (0), so the alert stays silent.
		if(c.get(Calendar.HOUR_OF_DAY)>8 || c.get(Calendar.AM_PM)!=0){
			mNotification.defaults = Notification.DEFAULT_SOUND;
		}
		
		mNotification.icon = R.drawable.icon;
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using the mode as request code keeps the pending intents of different modes apart.
		PendingIntent contentIntent = PendingIntent.getActivity(context,mode,intent,PendingIntent.FLAG_ONE_SHOT);
		mNotification.contentIntent = contentIntent;
		// The fixed id 323 makes each new alert replace the one still shown.
		mNM.notify(323, mNotification);
	}
	
}
