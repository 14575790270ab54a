/*
 * Wraps Sina Weibo OAuth2 login behind one lazily created shared instance, which builds a
 * WeiboAuth from the app key, callback page and scope and keeps the application context. login
 * starts web authorization. When it completes, it parses the token from the returned Bundle and
 * either saves a valid token through AccessTokenKeeper or shows a failure toast, then forwards the
 * Bundle to the caller's listener in both cases. getOauth2AccessToken reloads the cached token
 * from storage, and isLogin reads that cached field, so a token must be loaded or granted before
 * isLogin is called.
 */
package com.fenlaria.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 这个Api采用单例方式实现
 */
public class SinaWBApi implements SNSApi{
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY"; // 应用的APP_KEY
    private static final String REDIRECT_URL = "http://open.weibo.com/apps/YOUR_WEIBO_APP_KEY/info/advanced";// 应用的回调页
    private static final String SCOPE = 
            "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";// 应用申请的高级权限

    private WeiboAuth mWeiboAuth;	
    /**
     * onActivityResult forwards SSO results to this handler only when it is non-null.
     */
    protected SsoHandler mSsoHandler;	
    
    protected Handler mUiHandler ;
    
    protected Oauth2AccessToken mAccessToken;
    
    protected Context appContext;
    
    private SinaWBApi(Context context){
    	// Keeping the application context rather than the passed one lets the shared instance
    	// outlive any single Activity.
    	appContext = context.getApplicationContext();
        // 创建微博实例
        mWeiboAuth = new WeiboAuth(appContext, CONSUMER_KEY, REDIRECT_URL, SCOPE);    	
    }
    
    private static SinaWBApi sinaWBApi;
    
    /**
     * Not synchronized; the context from the first call is the one kept, and contexts passed on
     * later calls are ignored.
     */
    public static final SinaWBApi getApi(Context context){
    	if(sinaWBApi==null){
    		sinaWBApi = new SinaWBApi(context);
    	}
    	return sinaWBApi;
    }
    	
    public boolean isLogin(){
 	   // Reads only the cached field, which is set by getOauth2AccessToken or by a completed
 	   // login.
 	   return mAccessToken.isSessionValid();
    }    
    
    public void loginOut(){
 	   // The saved copy goes too, so getOauth2AccessToken does not read it back.
 	   mAccessToken.setExpiresTime(-1);
 	   AccessTokenKeeper.clear(appContext);
    }
    
    public void setOauth2AccessToken(Oauth2AccessToken token){
 	   // Only writes storage; mAccessToken keeps its old value until the next getOauth2AccessToken
 	   // call.
 	   AccessTokenKeeper.writeAccessToken(appContext, token);
    }
    
    public Oauth2AccessToken getOauth2AccessToken(){
    	// Replaces the cached token on every call with the saved one.
    	mAccessToken = AccessTokenKeeper.readAccessToken(appContext);
    	return mAccessToken;
    }    
    /**
     * 登录
     */
    public void login(Activity act,final WeiboAuthListener weiboAuthListener){

        mWeiboAuth.anthorize(new WeiboAuthListener() {
            
            @Override
            public void onWeiboException(WeiboException e) {
            	e.printStackTrace();
            	weiboAuthListener.onWeiboException(e);
            }
            
            @Override
            public void onComplete(Bundle bundle) {
            	
                // 从Bundle中解析 Token
                mAccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                // Only a session-valid token is saved; otherwise any "code" in the Bundle is
                // appended to the toast to help diagnose package and signature registration
                // problems.
                if (mAccessToken.isSessionValid()) {
                    // 保存 Token
                    AccessTokenKeeper.writeAccessToken(appContext, mAccessToken);
                } else {
                    // 以下几种情况，您会收到 Code：
                    // 1. 当您未在平台上注册的应用程序的包名与签名时；
                    // 2. 当您注册的应用程序包名与签名不正确时；
                    // 3. 当您在平台上注册的包名和签名与您当前测试的应用的包名和签名不匹配时。
                    String code = bundle.getString("code");
                    String message = "登陆失败";
                    if (!TextUtils.isEmpty(code)) {
                        message = message + "\nObtained the code: " + code;
                    }
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                }
                // Forwarded whether or not the token was valid, so the caller must check validity
                // itself.
                weiboAuthListener.onComplete(bundle);
            }

            @Override
            public void onCancel() {
            	weiboAuthListener.onCancel();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // SSO 授权回调
        if (mSsoHandler != null) {
            // Lets the SSO handler match the request code and finish authorization from the result
            // delivered to the Activity.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
