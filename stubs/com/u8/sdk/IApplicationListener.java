// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: an application listener that
// SGUtil makes from a channel master's class names.
package com.u8.sdk;

import android.content.Context;

public interface IApplicationListener {
    void onProxyAttachBaseContext(Context context);
}
