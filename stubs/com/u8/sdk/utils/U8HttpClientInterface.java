// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the HTTP client the SDK's
// requests go through, implemented by SGHttp.
package com.u8.sdk.utils;

import java.util.Map;

public interface U8HttpClientInterface {
    String httpGet(String url, Map<String, String> params, String cookie, U8CommException err);
    String httpPost(String url, Map<String, String> params, String cookie, U8CommException err);
}
