/*
 * Shares text to the WeChat Moments timeline and reports the outcome to the Cocos2d-x game layer.
 * One shared instance registers the app ID with an IWXAPI built on the application context. Every
 * getApi call passes its Intent to handleIntent, with this object as the event handler that
 * receives callbacks. send wraps the text in a media message and a timestamped request. onResp
 * later turns the result code into a toast and a "wechat_sendback" native notification.
 */
package com.fenlaria.sns;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenlaria.yksg.uc.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.cocos2dx.lib.Cocos2dxHelper;

public class WechatApi implements IWXAPIEventHandler{

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private IWXAPI api = null;
	
	protected Context appContext;
	  
	private WechatApi(Context context,Intent intent){
	  	appContext = context.getApplicationContext();
      
        // The final true asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(appContext, APP_ID, true);
        api.registerApp(APP_ID);

        // Handling the launching Intent here means a response carried by it reaches onResp even
        // when the instance is first created.
        api.handleIntent(intent, this);		
	}
	
	private static WechatApi wechatApi;
	
	public static final WechatApi getApi(Context context,Intent intent){
    	// Not synchronized; the context of the first call is kept for the life of the process, and
    	// the intent of each call is handled.
    	if(wechatApi==null){
    		wechatApi = new WechatApi(context,intent);
    	}else{
    		wechatApi.api.handleIntent(intent, wechatApi);
    	}
    	return wechatApi;
    }
	    
    public void send(String text,String url){
    	WXTextObject textObj = new WXTextObject();
    	textObj.text = text;
    	
    	// 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
    	WXMediaMessage msg = new WXMediaMessage();
    	msg.mediaObject = textObj;
    	msg.description = text;
    	
    	// 构造一个 Req
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
    	// Current time in milliseconds serves as the transaction ID, tagging each request so its
    	// response can be matched.
    	req.transaction = String.valueOf(System.currentTimeMillis());
    	req.message = msg;
    	// The timeline scene posts to Moments rather than to a single chat.
    	req.scene = SendMessageToWX.Req.WXSceneTimeline;
    	// 调用 api 接口，发送数据到微信
    	api.sendReq(req);
    	msg.description = text;
    }    
    
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        default:
            break;
        }
    }

    public void onResp(BaseResp resp) {
		// Only codes 0, -2 and -4 are handled; any other error code produces no toast and no
		// notification, so the native side hears nothing.
		switch(resp.errCode){
        		case 0://ERR_OK = 0
    				Toast.makeText(appContext, R.string.send_wc_success, Toast.LENGTH_SHORT).show();        			
        			Cocos2dxHelper.nativePostNotification("wechat_sendback", "send_success");
        		    break;
        		case -2://ERR_USER_CANCEL = -2;
        		// Cancel and denial fall through to the same failed toast and notification.
        		case -4://ERR_AUTH_DENIED = -4;
    				Toast.makeText(appContext, R.string.send_wc_failed, Toast.LENGTH_SHORT).show();
    				Cocos2dxHelper.nativePostNotification("wechat_sendback", "send_failed");
        		    break;
    		}    	
    }
    
}
