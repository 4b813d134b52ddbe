// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the callbacks the SDK and its
// plugins report to, implemented by SGAgent.
package com.u8.sdk;

import com.u8.sdk.verify.UToken;

public interface IU8SDKListener {
    void onFuncRequest(String fname, String key, String value);
    void onResult(int code, String message);
    void onLoginResult(String loginExt, String recoverToken);
    void onAuthResult(UToken token);
    void onSwitchAccount();
    void onSwitchAccount(String ext);
    void onLogout();
    void onInitResult(InitResult initResult);
    void onPayResult(PayResult payResult);
    void onExitCancelled();
}
