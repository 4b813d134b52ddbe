// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the share plugin. With no
// share service behind it, a share succeeds when the image file exists and fails when it doesn't.
package com.u8.sdk.plugin;

import com.u8.sdk.ShareParams;
import com.u8.sdk.U8SDK;

import java.io.File;

public class U8Share {
    private static U8Share instance;

    public static U8Share getInstance() {
        if (instance == null)
            instance = new U8Share();
        return instance;
    }

    public boolean isSupport(String method) {
        return "share".equals(method);
    }

    public void share(ShareParams params) {
        String url = params.getImgUrl();
        String path = (url.startsWith("file://") ? url.substring(7) : url);
        U8SDK.getInstance().getSDKListener().onResult(new File(path).isFile() ? 23 : 24, url);
    }
}
