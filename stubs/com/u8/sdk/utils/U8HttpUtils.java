// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: holds the HTTP client the
// SDK's own requests would use; the stand-in plugins make none.
package com.u8.sdk.utils;

public class U8HttpUtils {
    private static U8HttpClientInterface httpClient;

    public static void setHttpClient(U8HttpClientInterface client) {
        httpClient = client;
    }
}
