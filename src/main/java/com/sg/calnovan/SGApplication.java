/*
 * While the base context is being attached, the application registers itself with the SGUtil
 * singleton and loads an optional SGApplicationConfig by reflection from manifest meta-data. It
 * then hands the config's proxy and game names to SGUtil. Each channel-master getter and the
 * setter delegate to that config, so the config must be loaded before they give real values, and
 * attachBaseContext takes care of that.
 */
package com.sg.calnovan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.u8.sdk.U8Application;

import java.lang.reflect.Constructor;

/**
 * 可继承的 Application。
 *
 * 在 Manifest 的 application 中用 meta-data "SG_APPLICATION_CONFIG" 配置一个
 * 实现 {@link SGApplicationConfig} 的类名，该类需要有一个以 SGApplication 为参数的构造函数。
 * 没有配置时，各个 getter 返回空值。
 */
public class SGApplication extends U8Application {

  /**
   * One shared empty array, so getChannelMasterNames returns an array rather than null when there
   * is no config.
   */
  private static final String[] EMPTY_CHANNEL_MASTER_NAMES = new String[0];
  
  /**
   * Holds one channel master's settings as plain strings, exactly as the config builds them.
   */
  public static class ChannelMaster {
    public String name;
    public String proxyAppName;
    public String pluginClasses;
    public String appIdChannelIdPairs;
    public String properties;
    public ChannelMaster(String name, String proxyAppName, String pluginClasses, String appIdChannelIdPairs, String properties) {
      this.name = name;
      this.proxyAppName = proxyAppName;
      this.pluginClasses = pluginClasses;
      this.appIdChannelIdPairs = appIdChannelIdPairs;
      this.properties = properties;
    }
  }
  public interface SGApplicationConfig {
    void setCurChannelMasterName(String curChannelMaster);
    String getCurChannelMasterName();
    String getAppProxyName();
    String getAppGameName();
    String[] getChannelMasterNames();
    ChannelMaster getChannelMaster(String channelMaster);
  }

  /**
   * Stays null when the meta-data or the class name is absent, and when loading or construction
   * throws.
   */
  private SGApplicationConfig config;


  //反射获取 SGApplicationConfig，这个 class 名字，必须配置在 Manifest 的 meta-data 中
  private void loadConfig() {
    config = null;
      try {
        // metaData is filled in only because GET_META_DATA is requested.
        ApplicationInfo app = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

        if(app.metaData == null) { //没有配置 meta-data
          return ;
        }

        String configClass = app.metaData.getString("SG_APPLICATION_CONFIG");

        if(configClass == null) {
          return ;
        }

        Class<?> clazzConfig = Class.forName(configClass);

        // The class must declare a constructor taking SGApplication, otherwise this throws and
        // config stays null.
        Constructor<?> constructor = clazzConfig.getDeclaredConstructor(SGApplication.class);

        config = (SGApplicationConfig)constructor.newInstance(this);

      } catch(Exception e) {
        // Each failure is only printed, so startup goes on without a config.
        e.printStackTrace();
      }
  }

  public SGApplication() {
  }
  public String[] getChannelMasterNames() {
    return config != null ? config.getChannelMasterNames() : EMPTY_CHANNEL_MASTER_NAMES;
  }
  public String getCurChannelMasterName(){
    return config != null ? config.getCurChannelMasterName() : null;
  }
  public void setCurChannelMasterName(String curChannelMaster){
    if(config != null) {
      config.setCurChannelMasterName(curChannelMaster);
    }
  }
  public ChannelMaster getChannelMaster(String channelMaster) {
    return config != null ? config.getChannelMaster(channelMaster) : null;
  }
  public String getAppProxyName() {
    return config != null ? config.getAppProxyName() : null;
  }
  public String getAppGameName() {
    return config != null ? config.getAppGameName() : null;
  }

    @Override
    public void attachBaseContext(Context base) {
      super.attachBaseContext(base);

      SGUtil sg = SGUtil.getInstance();

      // Registered before loadConfig, so SGUtil has this application even when no config loads.
      sg.setApplication(this);

      loadConfig(); //先反射获取 config

      //优先用带配置的
      if(!sg.onAppAttachBaseContext(this, base, getAppProxyName(), getAppGameName())) {
        // Falls back to the call without names only when the call with names returns false.
        sg.onAppAttachBaseContext(this, base); //还是用没有配置的
      }
    }
}
