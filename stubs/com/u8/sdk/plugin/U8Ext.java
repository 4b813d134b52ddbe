// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the ext plugin wrapper. It
// hands on to the ext plugin named in the manifest, or to SimpleDefaultExt when none is named.
package com.u8.sdk.plugin;

import com.u8.sdk.IExt;
import com.u8.sdk.PluginFactory;
import com.u8.sdk.impl.SimpleDefaultExt;

public class U8Ext {
    private static U8Ext instance;

    private IExt extPlugin;

    public static U8Ext getInstance() {
        if (instance == null)
            instance = new U8Ext();
        return instance;
    }

    public void init() {
        Object plugin = PluginFactory.getInstance().initPlugin(PluginFactory.PLUGIN_TYPE_EXT);
        extPlugin = (plugin instanceof IExt ? (IExt) plugin : new SimpleDefaultExt());
    }

    /** -1 for a method the plugin doesn't support. */
    public int getMethodProps(String method) {
        return extPlugin.isSupportMethod(method) ? extPlugin.getMethodProps(method) : -1;
    }

    public String[] getAllMethods() {
        return extPlugin.getAllMethods();
    }

    public String callMethod(String method) {
        return extPlugin.callMethod(method);
    }

    public String callMethod(String method, String... params) {
        return extPlugin.callMethod(method, params);
    }

    public String callMethod(String method, IExt.MethodCallback callback, String tag) {
        return extPlugin.callMethod(method, callback, tag);
    }

    public String callMethod(String method, IExt.MethodCallback callback, String tag, String... params) {
        return extPlugin.callMethod(method, callback, tag, params);
    }
}
