package com.sg.calnovan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 消息框工具
 */
public class SGMsgBox {

  //region 事件及回调
  public interface MsgboxCallback {
    public void onMsgboxResult(int result);
  }
  //endregion

  //region 静态函数
  /**
   * 启动消息框
   * @param activity 当前Activity
   * @param title 标题
   * @param message 消息
   * @param positiveText 确定按钮文字；如果不想显示，指定为null
   * @param neutralText 中立按钮文字；如果不想显示，指定为null
   * @param negativeText 取消按钮文字；如果不想显示，指定为null
   * @param cancelable 消息框是否可以被用户取消，比如点击返回按钮或框外区域
   * @param callback 回调接口
   */
  public static void launchMsgBox(Activity activity,String title,String message,
                                  String positiveText,String neutralText,String negativeText,
                                  boolean cancelable,MsgboxCallback callback) {
    // The instance is not kept. The dialog's listeners hold what the result needs.
    SGMsgBox instance = new SGMsgBox(activity,title,message,
            positiveText,neutralText,negativeText,cancelable,callback);
    instance.show();
  }
  //endregion

  //region 成员变量
  private Activity activity;
  private String title;
  private String message;
  private String positiveText;
  private String neutralText;
  private String negativeText;
  private boolean cancelable;
  private AlertDialog dialog;
  /** 按钮点击结果，1：确定，0：中立，-1：取消，-2：无 */
  private int result;
  //endregion

  //region 构造函数
  /**
   * 构造函数，初始化消息框显示的内容，此时并不显示消息框
   * @param activity 当前Activity
   * @param title 标题
   * @param message 消息
   * @param positiveText 确定按钮文字；如果不想显示，指定为null
   * @param neutralText 中立按钮文字；如果不想显示，指定为null
   * @param negativeText 取消按钮文字；如果不想显示，指定为null
   * @param cancelable 消息框是否可以被用户取消，比如点击返回按钮或框外区域
   * @param callback 回调接口，可以为null
   */
  public SGMsgBox(Activity activity,String title,String message,
                  String positiveText,String neutralText,String negativeText,
                  boolean cancelable,final MsgboxCallback callback) {
    super();
    this.activity = activity;
    this.title = title;
    this.message = message;
    this.positiveText = positiveText;
    this.neutralText = neutralText;
    this.negativeText = negativeText;
    // -2 remains when the dialog closes without a button, e.g. by the back key or an outside touch
    // while cancelable.
    this.result = -2;
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(this.title);
    builder.setMessage(this.message);
    if (this.positiveText != null) {
      builder.setPositiveButton(this.positiveText,new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int which) {
          // result is set before dismiss() so the dismiss listener reports this button.
          result = 1;
          dialog.dismiss();
        }
      });
    }
    if (this.neutralText != null) {
      builder.setNeutralButton(this.neutralText,new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int which) {
          result = 0;
          dialog.dismiss();
        }
      });
    }
    if (this.negativeText != null) {
      builder.setNegativeButton(this.negativeText,new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int which) {
          result = -1;
          dialog.dismiss();
        }
      });
    }
    // Every way of closing ends here, cancel included. The callback therefore fires once per
    // dismissal and reports the last result.
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (callback != null) {
          callback.onMsgboxResult(result);
        }
      }
    });
    this.dialog = builder.create();
    this.cancelable = cancelable;
    // When false, only a button can close the dialog. With all three texts null, the user cannot
    // close it.
    this.dialog.setCancelable(this.cancelable);
  }
  //endregion

  //region 成员方法
  /**
   * 显示消息框
   */
  public void show() {
    // Call on the main thread, while the Activity is alive.
    dialog.show();
  }
  //endregion
}
