// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the user plugin wrapper. It
// hands on to the user plugin named in the manifest, or to SimpleDefaultUser when none is named,
// and logs the tracking data it is given (tag U8SDK), as no analytics service stands behind it.
package com.u8.sdk.plugin;

import android.util.Log;

import com.u8.sdk.IUser;
import com.u8.sdk.PluginFactory;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.impl.SimpleDefaultUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class U8User {
    private static U8User instance;

    private IUser userPlugin;

    public static U8User getInstance() {
        if (instance == null)
            instance = new U8User();
        return instance;
    }

    public void init() {
        Object plugin = PluginFactory.getInstance().initPlugin(PluginFactory.PLUGIN_TYPE_USER);
        userPlugin = (plugin instanceof IUser ? (IUser) plugin : new SimpleDefaultUser());
    }

    public boolean isSupport(String method) {
        return userPlugin != null && userPlugin.isSupport(method);
    }

    public void login() {
        userPlugin.login();
    }

    public void recover(String recoverToken) {
        userPlugin.recover(recoverToken);
    }

    public void logout() {
        userPlugin.logout();
    }

    public void exit() {
        userPlugin.exit();
    }

    /** No channel asks the game for a function here, so an answer is only logged. */
    public void notifyFuncRequestResult(String fname, String key, String result) {
        Log.d("U8SDK", "func request result " + fname + " " + key + ": " + result);
    }

    public void submitExtraData(UserExtraData extraData) {
        Log.d("U8SDK", "submitExtraData " + extraData);
    }

    /** The fields of a login result, which is a JSON object; other text gives an empty map. */
    public Map<String,String> loginResultToMap(String loginResult) {
        Map<String,String> map = new HashMap<String,String>();
        try {
            JSONObject json = new JSONObject(loginResult);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            Log.d("U8SDK", "login result is not JSON: " + loginResult);
        }
        return map;
    }

    /** The SDK params changed; the default user plugin reads none of them. */
    public void updateParams() {
    }
}
