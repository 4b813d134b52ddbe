/*
 * Each test logs in through the demo game server and drives one kind of game job. It waits until
 * the job and pay states are idle, then asserts on what GameActivity recorded. Values such as 10
 * GoldMedal, 100 SilverMedal and the sg_demo account are the demo server's answers.
 */
package com.sg.calnovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Treasures, the game log, start and stop, player details, sharing and exit. */
public class GameJobsTest extends AgentTestBase {

  @Test
  public void treasuresAreListedAndChanged() {
    loginGame();
    assertTrue(agent.getTreasureList(null));
    waitIdle();
    assertArrayEquals(new String[] {"GoldMedal=10", "SilverMedal=100"}, game.treasures);

    assertTrue(agent.incTreasure("SilverMedal", 5));
    waitIdle();
    // Taking 15 from 10 is reported as a total of 0, not -5.
    assertTrue(agent.incTreasure("GoldMedal", -15));
    waitIdle();
    // Ruby is not among the listed treasures: the call is accepted, but the job ends in op failure
    // and reports no change.
    assertTrue(agent.incTreasure("Ruby", 1));
    waitIdle();
    assertEquals(Arrays.asList("SilverMedal=105", "GoldMedal=0"), game.results);
    assertEquals("job:increasing treasure count>idle:op failure:inc treasure", game.lastState());
  }

  @Test
  public void logValueGoesThroughTheBackgroundQueue() {
    loginGame();
    assertTrue(agent.log('+', "score", 5, "points"));
    // The same key again adds 2 to the 5 already logged and keeps the first description, so the
    // stored value becomes 7,points.
    assertTrue(agent.log('+', "score", 2, "ignored"));
    // log goes through the background queue and returns before the value is stored, hence the wait
    // on the server itself.
    waitFor(() -> "7,points".equals(agent.getGameServer().getLogValue("score", 0)));
    assertTrue(agent.getLogValue("score", 0));
    waitIdle();
    // An unknown key answers with the given value 3 and an empty description.
    assertTrue(agent.getLogValue("unknown", 3));
    waitIdle();
    assertEquals(Arrays.asList("score=7,points", "unknown=3,"), game.results);

    // A server that always answers the not-ready text. The agent passes that whole answer on as
    // the description, with the requested value 4.
    SGGameServerDemo server = new SGGameServerDemo() {
      @Override
      public String getLogValue(String key, int value) {
        return "Not ready, try later";
      }
    };
    server.init(agent, null, null);
    agent.setGameServer(server, null);
    assertTrue(agent.getLogValue("score", 4));
    waitIdle();
    assertEquals("score=4,Not ready, try later", game.results.get(2));
  }

  @Test
  public void gameIsStartedAndStopped() {
    loginGame();
    assertTrue(agent.startGame());
    waitIdle();
    assertTrue(agent.stopGame());
    waitIdle();
    assertEquals(Arrays.asList("job:idle>starting game:op:start game", "job:starting game>idle:op success:start game",
        "job:idle>stopping game:op:stop game", "job:stopping game>idle:op success:stop game"),
        game.states.subList(game.states.size() - 4, game.states.size()));
  }

  @Test
  public void playerDetailsCarryAccountAndTreasures() throws JSONException {
    // Refused before login.
    assertFalse(agent.getPlayerDetails());
    loginGame();
    assertTrue(agent.getPlayerDetails());
    waitIdle();
    assertEquals("job:getting player details>idle:op success:get player details", game.lastState());
    JSONObject details = new JSONObject(game.details);
    assertEquals("sg_demo", details.getString("accountID"));
    assertEquals("sg_demo", details.getString("accountName"));
    assertEquals("GoldMedal=10", details.getJSONArray("treasures").getString(0));
  }

  @Test
  public void screenShareNeedsAnExistingImage() throws IOException {
    loginGame();
    File shot = File.createTempFile("shot", ".png");
    shot.deleteOnExit();
    assertTrue(agent.shareScreen(shot.getPath(), "title", null));
    waitIdle();
    assertEquals("job:sharing screen>idle:op success:share screen", game.lastState());
    // Once the image is deleted, the next share starts but fails, while a null path is refused
    // outright.
    assertTrue(shot.delete());
    assertTrue(agent.shareScreen(shot.getPath(), "title", "comment"));
    waitIdle();
    assertEquals("job:sharing screen>idle:op failure:share screen", game.lastState());
    assertFalse(agent.shareScreen(null, "title", "comment"));
  }

  @Test
  public void exitFinishesOnlyWhenNothingRuns() {
    loginGame();
    assertTrue(agent.getProducts(null, true));
    // One task starts the product job, so the first exit sees work running and does not finish the
    // activity.
    shadowOf(Looper.getMainLooper()).runOneTask();
    agent.exit();
    assertFalse(game.isFinishing());
    waitIdle();
    agent.exit();
    assertTrue(game.isFinishing());
  }
}
