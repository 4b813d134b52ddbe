// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the sign-in used when no
// channel user plugin is named. No sign-in service stands behind it: it logs in a guest of this
// device, hands out a recover token per login (kept in the app's preferences), and recovers only
// tokens it handed out. With the SDK's auth on, each login is also answered with a UToken.
package com.u8.sdk.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.IUser;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GUtils;
import com.u8.sdk.verify.UToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class SimpleDefaultUser implements IUser {

    private SharedPreferences getTokens() {
        return U8SDK.getInstance().getContext().getSharedPreferences("u8_recover_tokens", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isSupport(String method) {
        return "login".equals(method) || "recover".equals(method) || "logout".equals(method);
    }

    @Override
    public void login() {
        loginAs("guest_" + GUtils.getDeviceID(U8SDK.getInstance().getContext()));
    }

    @Override
    public void recover(String recoverToken) {
        String sdkUserID = getTokens().getString(recoverToken, null);
        if (sdkUserID == null)
            U8SDK.getInstance().getSDKListener().onResult(5, "unknown recover token");
        else
            loginAs(sdkUserID);
    }

    private void loginAs(String sdkUserID) {
        IU8SDKListener listener = U8SDK.getInstance().getSDKListener();
        String recoverToken = UUID.randomUUID().toString();
        getTokens().edit().putString(recoverToken, sdkUserID).apply();
        JSONObject loginResult = new JSONObject();
        try {
            loginResult.put("sdkUserID", sdkUserID);
            loginResult.put("sdkUsername", "Guest");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onResult(4, "login success");
        listener.onLoginResult(loginResult.toString(), recoverToken);
        if (U8SDK.getInstance().isAuth())
            listener.onAuthResult(new UToken(true, sdkUserID.hashCode() & 0x7fffffff, sdkUserID, "Guest", "Guest",
                UUID.randomUUID().toString(), loginResult.toString()));
    }

    @Override
    public void logout() {
        U8SDK.getInstance().getSDKListener().onResult(8, "logout success");
    }

    /** Not supported: isSupport("exit") is false, so the game finishes its activity itself. */
    @Override
    public void exit() {
    }
}
