/*
 * Checks what start-up in the shared fixture leaves in the agent. It also covers how SGApplication
 * reads an application config whose class the meta-data SG_APPLICATION_CONFIG names, and how it
 * attaches the listeners that config names. It then checks when the server suite may change, and
 * that activity lifecycle calls reach the agent without changing its recorded states. Listener
 * keeps every context it is handed in a static list, which the test reads after the application
 * attaches.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.u8.sdk.IApplicationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start-up, channel masters, the server suite and the forwarded lifecycle. */
public class StartupTest extends AgentTestBase {

  /** A channel master listener the config names. */
  public static class Listener implements IApplicationListener {
    /**
     * Static and shared across tests, so the config test clears it before attaching.
     */
    static final List<Context> attached = new ArrayList<>();

    @Override
    public void onProxyAttachBaseContext(Context context) {
      attached.add(context);
    }
  }

  /** The game's application config, named by the meta-data SG_APPLICATION_CONFIG. */
  public static class Config implements SGApplication.SGApplicationConfig {
    private String current;

    /**
     * The application argument is not used.
     */
    public Config(SGApplication application) {
    }

    public void setCurChannelMasterName(String curChannelMaster) {
      current = curChannelMaster;
    }

    public String getCurChannelMasterName() {
      return current;
    }

    /**
     * Three comma-separated entries: Listener, an empty one and a class that does not exist. The
     * game name is also Listener, and the test expects exactly two attachments, so the empty and
     * missing entries add none.
     */
    public String getAppProxyName() {
      return Listener.class.getName() + ",,no.such.Listener";
    }

    public String getAppGameName() {
      return Listener.class.getName();
    }

    public String[] getChannelMasterNames() {
      return new String[] {"demo"};
    }

    public SGApplication.ChannelMaster getChannelMaster(String channelMaster) {
      // Channel master demo gets the proxy names from above, then an empty value, "4:10" and
      // another empty value; the test reads "4:10" back as appIdChannelIdPairs.
      return new SGApplication.ChannelMaster(channelMaster, getAppProxyName(), "", "4:10", "");
    }
  }

  @Test
  public void startupReachesInitializedWithManifestSettings() {
    assertEquals(Arrays.asList("usr:idle>initializing:op:init", "usr:initializing>initialized:op success:init"), game.states);
    assertEquals(4, agent.getAppID());
    assertEquals("sgdemoappkey", agent.getAppKey());
    assertEquals(10, agent.getChannelID());
    assertEquals("sgdemo", agent.getSubChannelName());
    assertEquals("sgdemoappkey", agent.getChannelConfigs().get("U8_APPKEY"));
    assertEquals("1.0", agent.getApkVersionName());
    assertEquals(1, agent.getApkVersionCode());
    assertNotNull(agent.getDeviceID());
    assertFalse(agent.isRepackaged());
    assertTrue(agent.isLogoutSupported());
  }

  @Test
  public void applicationLoadsTheConfigNamedInMetaData() throws Exception {
    // The fixture's application has no config, so it reports no channel masters, no proxy name and
    // no demo master.
    SGApplication plain = (SGApplication) RuntimeEnvironment.getApplication();
    assertArrayEquals(new String[0], plain.getChannelMasterNames());
    assertNull(plain.getAppProxyName());
    assertNull(plain.getChannelMaster("demo"));

    // Written into the package's meta-data before attachBaseContext, which is where the new
    // application is expected to pick up the config.
    shadowOf(plain.getPackageManager()).getInternalMutablePackageInfo(plain.getPackageName()).applicationInfo.metaData
        .putString("SG_APPLICATION_CONFIG", Config.class.getName());
    Listener.attached.clear();
    SGApplication configured = new SGApplication();
    configured.attachBaseContext(plain.getBaseContext());
    assertArrayEquals(new String[] {"demo"}, configured.getChannelMasterNames());
    assertEquals("4:10", configured.getChannelMaster("demo").appIdChannelIdPairs);
    configured.setCurChannelMasterName("demo");
    assertEquals("demo", configured.getCurChannelMasterName());
    // One attachment comes for each Listener entry that resolves, each with the base context given
    // above; afterwards SGUtil reports app ID 4.
    assertEquals(Arrays.asList(plain.getBaseContext(), plain.getBaseContext()), Listener.attached);
    assertEquals(4, SGUtil.getInstance().getAppID());
  }

  @Test
  public void serverSuiteChangesOnlyBeforeChannelLogin() {
    assertEquals("localhost", agent.getServerHost());
    assertTrue(agent.setServerSuite("auth.example.test", "channel.example.test", SGGameServerDemo.class.getName(), "location=cn"));
    SGGameServerInterface server = agent.getGameServer();
    assertEquals("auth.example.test", agent.getServerHost());
    assertEquals("http://auth.example.test:8080/analytics/submit", SGUtil.getInstance().getSDKParams().getString("U8_ANALYTICS_URL"));
    assertEquals("channel.example.test", SGUtil.getInstance().getSDKParams().getString("U8_CHANNEL_SERVER_HOST"));
    assertEquals("cn", SGUtil.getInstance().getSDKParams().getString("U8_LOCATION"));

    // An unknown server class makes the call fail, and the current game server stays.
    assertFalse(agent.setServerSuite(null, null, "no.such.Server", null));
    assertSame(server, agent.getGameServer());

    // restoreServerSuite is expected to keep the suite set earlier, not the U8_AUTH_URL written
    // here.
    SGUtil.getInstance().getSDKParams().put("U8_AUTH_URL", "http://localhost/verify");
    agent.restoreServerSuite();
    assertEquals("auth.example.test", agent.getServerHost());

    assertTrue(agent.login());
    waitFor(() -> agent.getUsrState() == SGAgent.USRSTATE_LOGINEDGAME);
    // Once the user is logged into the game the suite is locked: the change is refused and the
    // host stays.
    assertFalse(agent.setServerSuite("other.example.test", null, SGGameServerDemo.class.getName(), null));
    assertEquals("auth.example.test", agent.getServerHost());
  }

  @Test
  public void lifecycleAndBackReachTheAgent() {
    controller.pause().stop().restart().start().resume().newIntent(new Intent());
    game.onBackPressed();
    assertFalse(game.isFinishing());
    assertEquals(2, game.states.size());
  }
}
