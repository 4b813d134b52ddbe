package com.sg.calnovan;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.u8.sdk.utils.U8CommException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 杂项工具
 */
public class SGMiscUtil {

  //region 事件及回调
  /**
   * HTTP请求回调接口
   */
  public interface HttpListener {
    public void onResult(int statusCode,String response);
  }
  //endregion

  //region HTTP请求方法
  /**
   * 发送HTTP请求，异步执行
   * @param url 请求的URL地址
   * @param params 请求参数
   * @param method 请求方式，GET或POST；大小写不敏感
   * @param charset 字符集
   * @param listener 回调接口
   */
  public static void http(String url,Map<String,String> params,String method,String charset,HttpListener listener) {
    // An AsyncTask runs only once, so each call builds a new task. The listener is called back on
    // the main thread once the request finishes.
    HttpTask task = new HttpTask(url,params,method,charset,listener);
    task.execute();
  }

  /**
   * HTTP请求任务类
   */
  private static class HttpTask extends AsyncTask<Void,Void,String> {

    //region 成员变量
    private String url;
    private Map<String,String> params;
    private String method;
    private String charset;
    private HttpListener listener;
    private U8CommException commException;
    //endregion

    //region 构造方法
    /**
     * 构造HTTP请求任务
     * @param url 请求的URL地址
     * @param params 请求参数
     * @param method 请求方式，GET/POST，大小写不敏感
     * @param charset 字符集
     * @param listener 回调接口
     */
    public HttpTask(String url,Map<String,String> params,String method,String charset,HttpListener listener) {
      super();
      this.url = url;
      this.params = params;
      this.method = method;
      this.charset = charset;
      this.listener = listener;
      this.commException = new U8CommException();
    }
    //endregion

    //region 重载方法
    @Override
    protected void onPreExecute() {
      // -1 is the code the listener receives if no request is made, e.g. when method is neither
      // GET nor POST.
      commException.code = -1;
    }

    @Override
    protected String doInBackground(Void ... nothing) {
      String response = null;
      // equalsIgnoreCase on the literal also accepts a null method. Any other method sends nothing
      // and yields a null response.
      if ("GET".equalsIgnoreCase(method)) {
        response = SGHttp.getInstance().httpGet(url,params,charset,commException);
      } else if ("POST".equalsIgnoreCase(method)) {
        response = SGHttp.getInstance().httpPost(url,params,charset,commException);
      }
      return response;
    }

    @Override
    protected void onPostExecute(String response) {
      deliverResult(response);
    }
    //endregion

    //region 成员方法
    /**
     * 在主线程调用回调函数，返回请求结果
     * @param response 响应字符串
     */
    private void deliverResult(final String response) {
      // listener must not be null. This runs from onPostExecute, so it is on the main thread.
      listener.onResult(commException.code,response);
    }
    //endregion
  }
  //endregion

  //region 静态方法
  /**
   * 将类似URI中query部分的字符串转换为Map
   * @param query 类似URI query或Cookie的字符串，由字段描述对组成，格式『[字段0=值0][;][字段1=值1][;]...』
   * @param splitAt 字段描述对之间的分隔符，如分号：;
   * @return 成功，返回包含所有字段名-字段值对的Map；失败，返回空的Map
   */
  public static Map<String,String> convertQueryToMap(String query,String splitAt) {
    Map<String,String> map = new HashMap<>();
    if (query == null) {
      return map;
    }
    // splitAt is a regular expression, so characters like "|" or "." must be escaped. Empty
    // trailing parts are dropped. Example with ";": "a=1; b ;=x;c=d=e" gives {a=1, b="", c=d=e}.
    // "=x" is skipped for its empty name, and a repeated name keeps its last value.
    for (String part : query.split(splitAt)) {
      // 分割字段名和字段值
      String name,value;
      // Only the first '=' splits, so a value may itself contain '='.
      int ei = part.indexOf('=');
      if (ei >= 0) {
        name = part.substring(0,ei).trim();
        value = part.substring(ei+1).trim();
      } else {  // 只有字段名
        name = part.trim();
        value = "";
      }
      // 忽略空字段名
      if (!name.isEmpty()) {
        map.put(name,value);
      }
    }
    return map;
  }

  /**
   * 请求动态安全权限，如果权限已经允许，不会再次请求
   * @param activity 当前Activity
   * @param permissions 权限列表字符串数组，如：Manifest.permission.SEND_SMS
   * @param requestCode 请求码，由开发者指定，用于在回调时区别不同的请求
   * @return true表示应用具备所有想要的权限，false表示有未获取的权限已经提交请求，等待回调确认
   */
  public static boolean requestDynamicPermissions(Activity activity,String[] permissions,int requestCode) {
    // Below API 23, permissions are granted at install, so this returns true without checking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ArrayList<String> missingList = new ArrayList<>(permissions.length);
      for (int i = 0;i < permissions.length;++i) {
        if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
          missingList.add(permissions[i]);
        }
      }
      if (missingList.size() > 0) {
        String[] missingPermissions = new String[missingList.size()];
        missingList.toArray(missingPermissions);
        for (String permission : missingPermissions) {
          Log.e("SGUtil","Permission " + permission + " is missing. Requesting.");
        }
        // The request is asynchronous. The outcome arrives in the Activity's permission callback
        // with this requestCode.
        activity.requestPermissions(missingPermissions,requestCode);
        return false;
      }
    }
    return true;
  }

  /**
   * 确认动态安全权限
   * @param requestedPermissions 请求的权限列表字符串数组
   * @param grantResults 请求到的权限结果列表
   * @return true表示所有权限都是允许的，false表示有任意一个权限被拒绝
   */
  public static boolean confirmDynamicPermissions(String[] requestedPermissions,int[] grantResults) {
    // grantResults must be at least as long as requestedPermissions. Empty arrays, which Android
    // passes when the request is cancelled, return false.
    for (int i = 0;i < requestedPermissions.length;++i) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        Log.e("SGUtil","Permission " + requestedPermissions[i] + " is not granted!");
        return false;
      }
    }
    return grantResults.length > 0;
  }
  //endregion
}
