package com.sg.calnovan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.u8.sdk.IApplicationListener;
import com.u8.sdk.PluginFactory;
import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.GUtils;

import java.lang.reflect.Field;

/**
 * 基础工具类
 */
public class SGUtil extends U8SDK {

  /** 调试模式；字段名在getInstance()中通过反射按名称查找 */
  private static boolean c;

  /** 设备码 */
  private String deviceID;

  /** 应用版本代码 */
  private int versionCode;

  /** 应用版本名称 */
  private String versionName;

  /** 入口Application类 */
  private SGApplication application;

  /** 可视化日志工具 */
  private IVisualLogger visualLogger;

  /**
   * 获取实例
   * @return 实例
   */
  public static SGUtil getInstance() {

    // The debug flag is settled only on this first call.
    if(a == null) {
      // 第一次调用，初始化调试开关：存在名为c的字段时开启
      c = false;
      try {
        Field field = SGUtil.class.getDeclaredField("c");
        if(field != null) {
          c = true;
        }
      } catch (NoSuchFieldException e) {
        c = false;
      }
      a = new SGUtil();
    }
    return (SGUtil)a;
  }

  /**
   * 设置入口Application类
   * @param app 入口Application类
   */
  public void setApplication(SGApplication app) {
    application = app;
  }

  /**
   * 获取入口Application类
   * @return 入口Application类，未设置返回null
   */
  public SGApplication getApplication() {
    return application;
  }

  /**
   * 入口Application中的attachBaseContext()调用，需要在该方法中调用，确保初始化优先于其他SDK工作
   * @param application 入口Application实例，请传入this
   * @param context 应用上下文
   * @param applicationListenerClassNames Application侦听器类名，逗号分隔
   * @param gameListenerClassName 游戏Application侦听器类名，可以为null
   * @return true表明至少设置了一个可用的Application侦听器
   */

  public boolean onAppAttachBaseContext(SGApplication application,Context context,String applicationListenerClassNames,String gameListenerClassName) {
    //初始化应用信息
    PackageManager pm = context.getPackageManager();
    try {
      // If the lookup fails, versionCode stays 0 and versionName stays null.
      PackageInfo appInfo = pm.getPackageInfo(context.getPackageName(),0);
      this.versionCode = appInfo.versionCode;
      this.versionName = appInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    //初始化设备码
    deviceID = GUtils.getDeviceID(context);

    //应用侦听器为null，直接返回
    if(applicationListenerClassNames == null && gameListenerClassName == null) {
      // This exit also skips loading plugin info, so developInfo is left unchanged.
      return false;
    }

    //初始化应用侦听器
    b.clear();
    PluginFactory.getInstance().loadPluginInfo(context);
    developInfo = PluginFactory.getInstance().getSDKParams(context);

    //初始化SDK侦听器
    if(applicationListenerClassNames != null){
      // Names are not trimmed, so "A, B" yields " B". Empty entries such as in "A,,B" are skipped.
      String[] list = applicationListenerClassNames.split(",");
      for(String item : list){
        if(!TextUtils.isEmpty(item)){
          logEx("SGUtil","add a new application listener:" + item);
          IApplicationListener listener = a(application,item);
          if(listener == null) {
            continue;
          }
          b.add(listener);
        }
      }
    }
    //初始化游戏侦听器
    if(gameListenerClassName != null){
      // Unlike the application listeners, the game listener is logged only after it is created.
      IApplicationListener gameListener = a(application,gameListenerClassName);
      if(gameListener != null){
        logEx("SGUtil","add a game application listener:" + gameListenerClassName);
        b.add(gameListener);
      }
    }

    for(IApplicationListener listener : b){
      // Every listener gets the same context passed in here. The method returns true even if no
      // listener could be created.
      listener.onProxyAttachBaseContext(context);
    }
    return true;
  }

  /**
   * 记录调试信息
   * @param tag Tag，记录信息的索引，一般为模块或函数名等
   * @param msg 调试信息
   */
  public void logEx(String tag,String msg) {
    // Printed only when c is on, and at error level.
    if (c) {
      Log.e(tag,msg);
    }
  }

  /**
   * 可视化日志接口
   */
  public interface IVisualLogger {

    /**
     * 添加元素到可视化日志
     * @param msg 日志元素
     */
    public void appendVisualLog(String msg);

    /**
     * 添加有索引的元素到可视化日志
     * @param tag Tag，记录信息的索引，一般为模块或函数名等
     * @param msg 日志元素
     */
    public void appendVisualLog(String tag,String msg);
  }

  /**
   * 设置可视化日志接口
   * @param logger 日志接口，null表示不输出到可视化日志
   */
  public void setVisualLogger(IVisualLogger logger) {
    visualLogger = logger;
  }

  /**
   * 添加元组到可视化日志
   * @param msg 日志元素
   */
  public void logVisual(String msg) {
    // Both the debug flag and a logger must be present. Setting a logger alone prints nothing.
    if (c && visualLogger != null) {
      visualLogger.appendVisualLog(msg);
    }
  }

  /**
   * 添加有索引的元组到可视化日志
   * @param tag Tag，记录信息的索引，一般为模块或函数名等
   * @param msg 日志元素
   */
  public void logVisual(String tag,String msg) {
    if (c && visualLogger != null) {
      visualLogger.appendVisualLog(tag,msg);
    }
  }

  /**
   * 获取金额元实数值
   * @param priceFen 金额分整型值
   * @return 元实数值
   */
  public double getPriceYuanDouble(int priceFen) {
    // Example: 199 gives 1.99, and -50 gives -0.5.
    return priceFen / 100.0;
  }

  /**
   * 获取金额元格式化字符串
   * @param priceFen 金额分整型值
   * @return 形如2.00的格式化字符串
   */
  public String getPriceYuanText(int priceFen) {
    // Example: 200 gives "2.00" and 5 gives "0.05". The default locale is used, so some locales
    // print a comma, e.g. "0,05".
    return String.format("%.2f",getPriceYuanDouble(priceFen));
  }

  /**
   * 获取金额分整型值
   * @param priceFen 金额分整型值
   * @return 分整型值
   */
  public int getPriceFenInt(int priceFen) {
    // Fen is already the integer unit, so the value is returned unchanged.
    return priceFen;
  }

  /**
   * 获取金额格式化字符串
   * @param priceFen 金额分整型值
   * @return 形如100的格式化字符串
   */
  public String getPriceFenText(int priceFen) {
    // Example: 100 gives "100".
    return String.format("%d",getPriceFenInt(priceFen));
  }

  /**
   * 获取设备码
   * @return 设备码
   */
  public String getDeviceID() {
    // null until onAppAttachBaseContext has run.
    return deviceID;
  }

  /**
   * 获取应用版本代码
   * @return 版本代码，数字类型
   */
  public int getApkVersionCode() {
    return versionCode;
  }

  /**
   * 获取应用版本名称
   * @return 版本名称，形如5.1.2的用户可读文本
   */
  public String getApkVersionName() {
    return versionName;
  }

}
