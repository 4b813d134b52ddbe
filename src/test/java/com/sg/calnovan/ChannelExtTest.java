/*
 * Installs ChannelExt as the channel's ext plugin by writing its class name into the application's
 * meta-data before the activity starts. The tests then check through runExtMethod how exports are
 * listed, how a command line is parsed and how login state and cookies gate a call. Success
 * answers start with * and a type letter, refusals with ! and a letter, and a call answered later
 * through onExtMethodNotification gives @.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.u8.sdk.IExt;
import com.u8.sdk.impl.SimpleDefaultExt;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A channel's ext subclass of SimpleDefaultExt, named by the meta-data U8_EXT_PLUGIN. */
public class ChannelExtTest extends AgentTestBase {

  public static class ChannelExt extends SimpleDefaultExt {
    public ChannelExt() {
      // A leading #, @ or * sets a prop shown in the listing as 8, 16 or 32. The empty name is not
      // listed, and neither is wrong, whose int parameter fits no call form.
      exportMethods("join", "#guest", "@player", "*hidden", "notify", "", "wrong");
      commitExports();
    }

    public String join(String[] args) {
      return String.join("|", args);
    }

    public String guest() {
      return "g";
    }

    public String player() {
      return "p";
    }

    public String hidden() {
      return "h";
    }

    public void notify(IExt.MethodCallback callback, String tag, String[] args) {
      callback.callback("notify", 0, tag + ":" + String.join("|", args));
    }

    public String wrong(int n) {
      return "w";
    }
  }

  @Override
  protected void beforeStart() {
    SGApplication app = (SGApplication) RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
        .putString("U8_EXT_PLUGIN", ChannelExt.class.getName());
    // Re-running the attach step makes SGUtil read the meta-data value put above.
    SGUtil.getInstance().onAppAttachBaseContext(app, app.getBaseContext());
  }

  @Test
  public void exportedMethodsAreListedWithTheirProps() {
    assertEquals("*sString getChannelName()=0\nString guest()=8\nString join(String ... args)=4\n"
        + "void notify(String cookie, String ... args)=7\nString player()=16\n", agent.runExtMethod(null, "?"));
    // A * method is left out of the full listing but can still be described by name and called.
    assertEquals("*sString hidden()=32", agent.runExtMethod(null, "?hidden"));
    assertEquals("*sh", agent.runExtMethod(null, "hidden"));
    // A call that matches no usable export gives !b.
    assertEquals("!b", agent.runExtMethod(null, "wrong 1"));
  }

  @Test
  public void commandLineIsSplitWithQuotesAndEscapes() {
    // x\"y d" is one token; the unmatched quote before e ends the line.
    assertEquals("*sa|b c|x\"y d", agent.runExtMethod(null, "join a \"b c\" x\\\"y d\" \"e"));
  }

  @Test
  public void loginPropsAndCookiesGateTheCall() {
    assertEquals("*sg", agent.runExtMethod(null, "guest"));
    // Before login the # method runs and the @ method is refused; after loginGame the two swap.
    assertEquals("!i", agent.runExtMethod(null, "player"));
    // notify takes a callback, so without a cookie it is refused. With cookie k its result arrives
    // through onExtMethodNotification, with the cookie as tag.
    assertEquals("!c", agent.runExtMethod(null, "notify 1"));
    assertEquals("@v", agent.runExtMethod("k", "notify 1 2"));
    assertEquals(Arrays.asList("notify 0 k:1|2"), game.results);
    loginGame();
    assertEquals("!o", agent.runExtMethod(null, "guest"));
    assertEquals("*sp", agent.runExtMethod(null, "player"));
  }
}
