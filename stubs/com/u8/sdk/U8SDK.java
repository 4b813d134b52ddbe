// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the SDK core that SGUtil
// extends. It holds the SDK params read from the manifest, sets up the stand-in plugins and hands
// their results to the SDK listener. No channel SDK stands behind the lifecycle calls.
package com.u8.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.u8.sdk.plugin.U8Ext;
import com.u8.sdk.plugin.U8User;

import java.util.ArrayList;
import java.util.List;

public class U8SDK {
    protected static U8SDK a;
    protected List<IApplicationListener> b = new ArrayList<IApplicationListener>();
    protected SDKParams developInfo = new SDKParams();

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private IU8SDKListener listener;
    private Activity context;

    public static U8SDK getInstance() {
        return a;
    }

    /** Makes the named application listener, or null when the class can't be made. */
    protected IApplicationListener a(Application application, String className) {
        try {
            return (IApplicationListener) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e("U8SDK", "application listener not made: " + className, e);
            return null;
        }
    }

    /** The start-up path without an application config: plugin info and SDK params only. */
    public void onAppAttachBaseContext(Application application, Context context) {
        PluginFactory.getInstance().loadPluginInfo(context);
        developInfo = PluginFactory.getInstance().getSDKParams(context);
    }

    public void setSDKListener(IU8SDKListener listener) {
        this.listener = listener;
    }

    public IU8SDKListener getSDKListener() {
        return listener;
    }

    public Activity getContext() {
        return context;
    }

    public void init(Activity activity) {
        context = activity;
        U8User.getInstance().init();
        U8Ext.getInstance().init();
        listener.onResult(1, "init success");
    }

    public SDKParams getSDKParams() {
        return developInfo;
    }

    public int getAppID() {
        return developInfo.getInt("U8_APPID");
    }

    public String getAppKey() {
        return developInfo.getString("U8_APPKEY");
    }

    public int getCurrChannel() {
        return developInfo.getInt("U8_Channel");
    }

    public String getAuthURL() {
        return developInfo.getString("U8_AUTH_URL");
    }

    /** On only when the SDK params set U8_AUTH to true. */
    public boolean isAuth() {
        return "true".equalsIgnoreCase(developInfo.getString("U8_AUTH"));
    }

    public void runOnMainThread(Runnable runnable) {
        mainThreadHandler.post(runnable);
    }

    public void onCreate() {}
    public void onStart() {}
    public void onRestart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onNewIntent(Intent intent) {}
    public void onBackPressed() {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {}
}
