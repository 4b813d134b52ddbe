/*
 * Covers the user state machine as shown by GameActivity's recorded transitions. Tracking is
 * checked through the U8SDK log entries that start with submitExtraData. Tests that need
 * authentication put U8_AUTH into the SDK params before logging in.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Login, recover, logout and the tracking the agent submits on them. */
public class LoginTest extends AgentTestBase {

  /**
   * Reads tracking submissions from Robolectric's captured log, in the order they were logged.
   * Tests match them by dataType, a UTracker op type with 0x8000 or-ed in.
   */
  private List<String> tracked() {
    return ShadowLog.getLogsForTag("U8SDK").stream().map(l -> l.msg).filter(m -> m.startsWith("submitExtraData"))
        .collect(Collectors.toList());
  }

  @Test
  public void loginReachesLoginedGameThroughDemoServer() {
    loginGame();
    // Two entries are recorded before login, so the six login steps are at indexes 2 to 7.
    assertEquals(Arrays.asList("usr:initialized>logining:op:channel login", "usr:logining>logined:op success:channel login",
        "usr:logined>authenticating:op:auth", "usr:authenticating>authenticated:op success:auth",
        "usr:authenticated>logining game:op:game server login", "usr:logining game>logined game:op success:game server login"),
        game.states.subList(2, 8));
    assertEquals("sg_demo", agent.getAccount().getAccountName());
    assertEquals("sg_demo", agent.getSession().getLoginExtension());
    waitFor(() -> tracked().size() == 1);
    // Login produces one submission, of the enter-game type.
    assertTrue(tracked().get(0), tracked().get(0).contains("dataType=" + (0x8000 | UTracker.OP_TYPE_ENTER_GAME)));
  }

  @Test
  public void loginWithoutGameServerFailsBackToInitialized() {
    assertTrue(agent.login());
    // Without setStartupParams there is no game server, so login fails after its first step,
    // leaving four entries.
    waitFor(() -> game.states.size() == 4);
    assertEquals("usr:logining>initialized:op failure:channel login", game.lastState());
  }

  @Test
  public void loginWithAuthGoesThroughAuthResult() {
    SGUtil.getInstance().getSDKParams().put("U8_AUTH", "true");
    loginGame();
    USession session = agent.getSession();
    assertTrue(session.isSuc());
    // With U8_AUTH the session's channel user id is guest_ followed by the device id.
    assertEquals("guest_" + agent.getDeviceID(), session.getSdkUserID());
    assertNotNull(session.getToken());
    assertNotNull(session.getRecoverToken());
    assertEquals("guest_" + agent.getDeviceID(), agent.getLoginExtensionMap().get("sdkUserID"));
  }

  @Test
  public void recoverTakesOnlyATokenFromAnEarlierLogin() {
    SGUtil.getInstance().getSDKParams().put("U8_AUTH", "true");
    loginGame();
    String token = agent.getSession().getRecoverToken();
    assertTrue(agent.logout());
    waitFor(() -> agent.getUsrState() == SGAgent.USRSTATE_INITIALIZED);

    // Blank and null tokens are refused at once; an unknown token starts a login that fails back
    // to initialized.
    assertFalse(agent.recover(" "));
    assertFalse(agent.recover(null));
    assertTrue(agent.recover("not-a-token"));
    waitFor(() -> game.lastState().equals("usr:logining>initialized:op failure:channel login"));

    // The token saved before logout logs the same guest in again, all the way to logined game.
    assertTrue(agent.recover(token));
    waitFor(() -> agent.getUsrState() == SGAgent.USRSTATE_LOGINEDGAME);
    assertEquals("guest_" + agent.getDeviceID(), agent.getSession().getSdkUserID());
  }

  @Test
  public void logoutGoesBackToInitializedAndIsTracked() {
    loginGame();
    assertTrue(agent.logout());
    waitFor(() -> agent.getUsrState() == SGAgent.USRSTATE_INITIALIZED);
    // Logout takes four steps, game server first and then channel, recorded after the eight
    // entries of start and login.
    assertEquals(Arrays.asList("usr:logined game>logouting game:op:game server logout",
        "usr:logouting game>logouted game:op success:game server logout", "usr:logouted game>logouting:op:channel logout",
        "usr:logouting>initialized:op success:channel logout"), game.states.subList(8, 12));
    waitFor(() -> tracked().size() == 2);
    assertTrue(tracked().get(1).contains("dataType=" + (0x8000 | UTracker.OP_TYPE_EXIT_GAME)));
    // A second logout from initialized is refused.
    assertFalse(agent.logout());
  }

  @Test
  public void runningJobOrPaymentKeepsLogoutAndSecondBuyFromStarting() {
    loginGame();
    // The product job is still running when logout is called, so logout returns true but the user
    // stays logined game.
    assertTrue(agent.getProducts(null, false));
    assertTrue(agent.logout());
    waitIdle();
    assertEquals(SGAgent.USRSTATE_LOGINEDGAME, agent.getUsrState());

    String id = game.products.get(0).getProductID();
    assertTrue(agent.buyProduct(id, 1, null));
    // One task moves the payment to getting order. While it runs, a second buy is refused, and the
    // treasure request is accepted but never delivers a list.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals(SGAgent.PAYSTATE_GETTINGORDER, agent.getPayState());
    assertFalse(agent.buyProduct(id, 1, null));
    assertTrue(agent.getTreasureList(null));
    waitIdle();
    assertNull(game.treasures);
    // Only the first buy reached ordering.
    assertEquals(1, game.orders.stream().filter(o -> o.endsWith("ordering")).count());
  }

  @Test
  public void destroyWhileLoginedSubmitsExitGame() {
    loginGame();
    // Calling stop directly destroys the agent while logged in; destroyed keeps the @After from
    // destroying it a second time.
    stop();
    destroyed = true;
    waitFor(() -> tracked().size() == 2);
    assertTrue(tracked().get(1).contains("dataType=" + (0x8000 | UTracker.OP_TYPE_EXIT_GAME)));
  }
}
