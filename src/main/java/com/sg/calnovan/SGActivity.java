/*
 * Base activity that creates one SGAgent in onCreate and forwards each lifecycle, intent, key,
 * back, activity-result and permission callback to it. It also acts as the agent's SGClient, with
 * default handlers that do nothing, for subclasses to override. On the way up the framework is
 * called first and the agent second, and on the way down the agent goes first. Subclasses can hook
 * in just before and just after the agent is created.
 */
package com.sg.calnovan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

public class SGActivity extends Activity implements SGAgent.SGClient {
  /**
   * Null until onCreate creates it, so code in onPreInitialization must not use it.
   */
  protected SGAgent agent;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    onPreInitialization(bundle);
    agent = new SGAgent();
    // This activity fills both arguments, as the host activity and as the SGClient it implements.
    agent.onCreate(this, this);
    onPostInitialization(bundle);
  }
  @Override
  protected void onStart() {
    super.onStart();
    agent.onStart();
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    agent.onRestart();
  }
  @Override
  protected void onResume() {
    super.onResume();
    agent.onResume();
  }
  @Override
  protected void onPause() {
    // Pause, stop and destroy tell the agent before the framework, which reverses the start-up
    // order.
    agent.onPause();
    super.onPause();
  }
  @Override
  protected void onStop() {
    agent.onStop();
    super.onStop();
  }
  @Override
  protected void onDestroy() {
    agent.onDestroy();
    super.onDestroy();
    // Ends the whole process once teardown is done, so no static state carries over to the next
    // launch.
    System.exit(0);
  }
  @Override
  public void onNewIntent(Intent intent) {
    agent.onNewIntent(intent);
    super.onNewIntent(intent);
  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // When the agent reports the key as handled, the framework's default key handling is skipped.
    if(agent.onKeyDown(keyCode, event)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  @Override
  public void onBackPressed() {
    // super is not called, so the activity does not finish on back by itself and any exit is left
    // to the agent.
    agent.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    agent.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The framework delivers this callback only from API 23 on, and the agent sees the result after
   * the framework has handled it.
   */
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    agent.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Subclass hooks: the pre hook runs before the agent exists, and the post hook runs after
   * agent.onCreate.
   */
  public void onPreInitialization(Bundle bundle){}
  public void onPostInitialization(Bundle bundle){}

//SGClient interface
  public void redrawScreen() {
    return ;
  }
  @Override
  public void onPlayerDetails(String playerDetails) {
    return ;
  }
  /**
   * The Begin callbacks return true by default, and every other client callback here does nothing
   * until a subclass overrides it.
   */
  @Override
  public boolean onProductBegin(int productNum) {
    return true;
  }
  @Override
  public void onProductFound(UProduct product) {
    return ;
  }
  @Override
  public void onProductEnd() {
    return ;
  }
  @Override
  public boolean onOrderInfoBegin(int orderInfoNum) {
    return true;
  }
  @Override
  public void onOrderInfoFound(UOrder orderInfo) {
    return ;
  }
  @Override
  public void onOrderInfoEnd() {
    return ;
  }
  @Override
  public void onTreasureListFound(String[] treasureList) {
    return ;
  }
  @Override
  public void onTreasureChange(String name, int total) {
    return ;
  }
  @Override
  public void onLog(String log) {
    return ;
  }
  @Override
  public void onLogValue(String key, int value, String description) {
    return ;
  }
  @Override
  public void onOrderStateChange(String productId, int buyNum, String orderId, String state, String result) {
    return ;
  }
  @Override
  public void onStateChange(int stateType, int oldState, int newState, int reason, int opType, String opDetail) {
    return ;
  }
  @Override
  public void onLog(String tag, String msg) {
    return ;
  }
  @Override
  public void onExitCancelled() {
    return ;
  }
  @Override
  public void onFuncRequest(String funcName, String key, String value) {
    return ;
  }
  @Override
  public void onExtMethodNotification(String methodName, int type, String notification) {
    return ;
  }

}
