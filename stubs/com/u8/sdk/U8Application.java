// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the application class that
// SGApplication extends.
package com.u8.sdk;

import android.app.Application;

public class U8Application extends Application {
}
