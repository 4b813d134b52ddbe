// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the user plugin type that
// U8User wraps.
package com.u8.sdk;

public interface IUser {
    boolean isSupport(String method);
    void login();
    void recover(String recoverToken);
    void logout();
    void exit();
}
