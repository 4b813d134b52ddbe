/*
 * Runs the helper classes under Robolectric without the agent fixture, and each test builds what
 * it needs: an activity for dialogs and permissions, JSON objects, SGUtil's singleton, a tracker
 * or a bare SGAgent. Where a helper may hand work to the main thread, the test idles the main
 * looper before checking. Log output is read back through ShadowLog.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Message box, permissions, query, regex and JSON helpers, prices, logging and tracking. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

  @Test
  public void msgBoxReportsTheButtonOrMinusTwo() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    List<Integer> results = new ArrayList<>();
    int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
    for (int button : buttons) {
      SGMsgBox.launchMsgBox(activity, "title", "message", "OK", "Later", "Cancel", false, results::add);
      ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
      // Runs any posted callback before the next box is launched, so the results keep the click
      // order.
      shadowOf(Looper.getMainLooper()).idle();
    }
    SGMsgBox.launchMsgBox(activity, "title", "message", null, null, null, true, results::add);
    ShadowAlertDialog.getLatestDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList(1, 0, -1, -2), results);
  }

  @Test
  public void permissionsAreRequestedOnlyWhenMissing() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    String[] wanted = {Manifest.permission.CAMERA};
    // A missing permission is requested with the given code (7) and the call returns false; once
    // the permission is granted, the call returns true.
    assertFalse(SGMiscUtil.requestDynamicPermissions(activity, wanted, 7));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(7, request.requestCode);
    assertArrayEquals(wanted, request.requestedPermissions);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    assertTrue(SGMiscUtil.requestDynamicPermissions(activity, wanted, 8));

    int granted = PackageManager.PERMISSION_GRANTED;
    int denied = PackageManager.PERMISSION_DENIED;
    // confirmDynamicPermissions is true only when every result is granted, and false for an empty
    // list.
    assertFalse(SGMiscUtil.confirmDynamicPermissions(new String[] {"a", "b"}, new int[] {granted, denied}));
    assertTrue(SGMiscUtil.confirmDynamicPermissions(new String[] {"a"}, new int[] {granted}));
    assertFalse(SGMiscUtil.confirmDynamicPermissions(new String[0], new int[0]));
  }

  @Test
  public void queryIsSplitIntoNamesAndValues() {
    Map<String, String> expected = new HashMap<>();
    expected.put("a", "1");
    expected.put("b", "");
    expected.put("c", "d=e");
    // Trace with ";" as separator: a=0 then a=1 leaves 1, since the later one wins and spaces are
    // trimmed. b without = maps to the empty string, and =x has no name so it is dropped. c=d=e
    // splits at the first =, and the trailing empty piece adds nothing. A null query gives an
    // empty map.
    assertEquals(expected, SGMiscUtil.convertQueryToMap("a=0; a=1; b ;=x;c=d=e;", ";"));
    assertTrue(SGMiscUtil.convertQueryToMap(null, "&").isEmpty());
  }

  @Test
  public void regMatchFindsAnywhereWithOptionalCase() {
    assertEquals("12", SGRegUtil.regMatch("b(\\d+)", "ab12c").group(1));
    assertNull(SGRegUtil.regMatch("^HTTPS?://", "http://x"));
    assertEquals("http://", SGRegUtil.regMatch("^HTTPS?://", "http://x", true).group());
  }

  @Test
  public void jsonGettersFallBackToDefaults() throws Exception {
    JSONObject obj = SGJsonUtil.createJSONObject("{\"s\":\"v\",\"n\":3,\"o\":{}}");
    assertEquals("v", SGJsonUtil.getJSONObjectString(obj, "s", "d"));
    assertEquals("d", SGJsonUtil.getJSONObjectString(obj, "missing", "d"));
    assertEquals(3, SGJsonUtil.getJSONObjectInt(obj, "n", 5));
    assertEquals(5, SGJsonUtil.getJSONObjectInt(obj, "o", 5));
    assertEquals(5, SGJsonUtil.getJSONObjectInt(null, "n", 5));
    assertEquals(9L, SGJsonUtil.getJSONObjectLong(obj, "s", 9L));
    assertEquals(1.5, SGJsonUtil.getJSONObjectDouble(obj, "missing", 1.5), 0);
    assertNull(SGJsonUtil.getJSONObjectArray(obj, "o", null));
    assertNull(SGJsonUtil.createJSONObject("not json"));
    // createJSONArray stores a new array under list and returns it, so adding to arr shows up in
    // obj. arr then holds one element, so index 1 gives the default.
    JSONArray arr = SGJsonUtil.createJSONArray(obj, "list");
    SGJsonUtil.putJSONArrayObject(arr, SGJsonUtil.createJSONObject());
    assertEquals(obj.getJSONArray("list"), SGJsonUtil.getJSONObjectArray(obj, "list", null));
    assertNull(SGJsonUtil.getJSONArrayObject(arr, 1, null));
    // A null object stringifies as an empty object followed by a newline.
    assertEquals("{\n}\n", SGJsonUtil.stringifyJSONObject(null));
  }

  @Test
  public void pricesAndLogs() {
    SGUtil util = SGUtil.getInstance();
    // Prices are in fen: 5 is 0.05 yuan, -50 is -0.5, and the fen text is the plain number.
    assertEquals("0.05", util.getPriceYuanText(5));
    assertEquals(-0.5, util.getPriceYuanDouble(-50), 0);
    assertEquals("100", util.getPriceFenText(100));

    util.logEx("UtilTest", "logged");
    assertEquals("logged", ShadowLog.getLogsForTag("UtilTest").get(0).msg);
    List<String> visual = new ArrayList<>();
    util.setVisualLogger(new SGUtil.IVisualLogger() {
      public void appendVisualLog(String msg) {
        visual.add(msg);
      }

      public void appendVisualLog(String tag, String msg) {
        visual.add(tag + ":" + msg);
      }
    });
    util.logVisual("a");
    util.logVisual("t", "m");
    util.setVisualLogger(null);
    // With the visual logger cleared, logVisual drops the message, so only a and t:m are recorded.
    // The colon in t:m comes from the test's own logger.
    util.logVisual("dropped");
    assertEquals(Arrays.asList("a", "t:m"), visual);
  }

  @Test
  public void trackerSubmitsItsDataThroughTheUserPlugin() {
    UTracker tracker = new UTracker();
    tracker.setRoleID("r1");
    tracker.setRoleName("hero");
    tracker.setRoleLevel("3");
    tracker.setServerID(2);
    tracker.setServerName("s2");
    tracker.setRoleCreateTime(100);
    tracker.submitDataType(UTracker.DATA_TYPE_TYPE_ENTER_GAME);
    // Idled after each submission, so any work posted to the main thread runs before the logs are
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    tracker.setMoneyNum(600);
    tracker.submitOpType(UTracker.OP_TYPE_PAY);
    shadowOf(Looper.getMainLooper()).idle();
    List<String> logs = ShadowLog.getLogsForTag("U8SDK").stream().map(l -> l.msg).collect(Collectors.toList());
    assertEquals(Arrays.asList(
        "submitExtraData dataType=3 roleID=r1 roleName=hero roleLevel=3 serverID=2 serverName=s2 moneyNum=0"
            + " roleCreateTime=100 roleLevelUpTime=0",
        "submitExtraData dataType=36865 roleID=r1 roleName=hero roleLevel=3 serverID=2 serverName=s2 moneyNum=600"
            + " roleCreateTime=100 roleLevelUpTime=0"), logs);
  }

  @Test
  public void agentNamesAndRandomStrings() {
    SGAgent agent = new SGAgent();
    assertEquals("share screen", agent.getOpName(SGAgent.OP_SHARESCREEN));
    assertEquals("unknown", agent.getOpName(-1));
    assertEquals("pay", agent.getStateTypeName(SGAgent.STATE_TYPE_PAY));
    assertEquals("unknown", agent.getStateTypeName(-1));
    assertEquals("delivering order", agent.getStateName(SGAgent.STATE_TYPE_PAY, SGAgent.PAYSTATE_DLVINGORDER));
    assertEquals("error", agent.getStateName(SGAgent.STATE_TYPE_USR, SGAgent.USRSTATE_ERROR));
    assertEquals("error", agent.getStateName(SGAgent.STATE_TYPE_JOB, 99));
    assertEquals("unknown", agent.getStateChangeReasonName(-1));
    assertTrue(agent.createRandomString(12).matches("[0-9a-z]{12}"));
    assertEquals("", agent.createRandomString(0));
  }
}
