// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the ext plugin type that
// SimpleDefaultExt implements.
package com.u8.sdk;

public interface IExt {
    interface MethodCallback {
        void callback(String methodName, int rtype, String stuff);
    }

    boolean isSupportMethod(String method);
    int getMethodProps(String method);
    String[] getAllMethods();
    String callMethod(String method);
    String callMethod(String method, String... params);
    String callMethod(String method, MethodCallback callback, String tag);
    String callMethod(String method, MethodCallback callback, String tag, String... params);
}
