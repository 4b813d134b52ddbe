// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: reads the plugin classes and
// the SDK params from the manifest's meta-data. U8_USER_PLUGIN names the user plugin (type 1),
// U8_EXT_PLUGIN the ext plugin (type 2); an unnamed plugin falls back to the SDK's default one.
package com.u8.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

public class PluginFactory {
    public static final int PLUGIN_TYPE_USER = 1;
    public static final int PLUGIN_TYPE_EXT = 2;

    private static PluginFactory instance;

    private HashMap<Integer,String> supportedPlugins = new HashMap<Integer,String>();

    public static PluginFactory getInstance() {
        if (instance == null)
            instance = new PluginFactory();
        return instance;
    }

    private Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("U8SDK", "no application info", e);
            return new Bundle();
        }
    }

    public void loadPluginInfo(Context context) {
        Bundle metaData = getMetaData(context);
        supportedPlugins = new HashMap<Integer,String>();
        if (metaData.getString("U8_USER_PLUGIN") != null)
            supportedPlugins.put(PLUGIN_TYPE_USER, metaData.getString("U8_USER_PLUGIN"));
        if (metaData.getString("U8_EXT_PLUGIN") != null)
            supportedPlugins.put(PLUGIN_TYPE_EXT, metaData.getString("U8_EXT_PLUGIN"));
    }

    /** Every meta-data entry becomes an SDK param, numbers as their decimal text. */
    public SDKParams getSDKParams(Context context) {
        Bundle metaData = getMetaData(context);
        SDKParams params = new SDKParams();
        for (String key : metaData.keySet())
            params.put(key, String.valueOf(metaData.get(key)));
        return params;
    }

    /** Makes the plugin named for the type, or null when none is named or it can't be made. */
    public Object initPlugin(int type) {
        String className = supportedPlugins.get(type);
        if (className == null)
            return null;
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e("U8SDK", "plugin not made: " + className, e);
            return null;
        }
    }
}
