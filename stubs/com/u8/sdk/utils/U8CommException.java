// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the error out-parameter of an
// HTTP request.
package com.u8.sdk.utils;

public class U8CommException {
    public int code;
    public Exception e;
}
