// Stand-in for the channel SDK (com.u8.sdk), which no registry serves: the SDK params, text values
// by name.
package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;

public class SDKParams {
    private final HashMap<String,String> configs = new HashMap<String,String>();

    public String getString(String key) {
        return configs.get(key);
    }

    /** 0 when the param is missing or not a number. */
    public int getInt(String key) {
        try {
            return Integer.parseInt(configs.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void put(String key, String value) {
        configs.put(key, value);
    }

    /** A copy of every param, for the channel's own settings. */
    public Map<String,String> getChannelConfigs() {
        return new HashMap<String,String>(configs);
    }
}
