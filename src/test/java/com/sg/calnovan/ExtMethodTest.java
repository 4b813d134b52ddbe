/*
 * Checks runExtMethod on the default ext plugin. ? lists, ?name describes and leading blanks are
 * ignored. An unknown name gets an empty description, blank commands give !e and unknown calls
 * give !b.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** runExtMethod on the default ext plugin, SimpleDefaultExt. */
public class ExtMethodTest extends AgentTestBase {

  @Test
  public void defaultExtAnswersListingDescribingAndCalls() {
    assertEquals("SimpleDefault", agent.getChannelName());
    assertEquals("*sString getChannelName()=0\n", agent.runExtMethod(null, "?"));
    assertEquals("*sString getChannelName()=0", agent.runExtMethod(null, " ?getChannelName"));
    assertEquals("*s", agent.runExtMethod(null, "?nothing"));
    assertEquals("*sSimpleDefault", agent.runExtMethod("cookie", "getChannelName"));
    assertEquals("!e", agent.runExtMethod(null, ""));
    assertEquals("!e", agent.runExtMethod(null, "   "));
    assertEquals("!b", agent.runExtMethod(null, "nothing at all"));
  }
}
