package com.sg.calnovan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts GameActivity as Android does and runs the main looper for the agent's jobs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {
  protected ActivityController<GameActivity> controller;
  protected GameActivity game;
  protected SGAgent agent;
  protected boolean destroyed;

  /** Runs before the activity is created. */
  protected void beforeStart() {
  }

  @Before
  public void start() {
    beforeStart();
    controller = Robolectric.buildActivity(GameActivity.class).setup();
    game = controller.get();
    agent = game.agent;
    waitFor(() -> agent.getUsrState() == SGAgent.USRSTATE_INITIALIZED);
  }

  /** The agent is torn down directly: SGActivity.onDestroy would end the JVM. */
  @After
  public void stop() {
    if (!destroyed)
      agent.onDestroy();
  }

  /**
   * Runs the main looper, 100 ms of its clock a round, at least once and until done holds; fails
   * after 2000 rounds.
   */
  protected void waitFor(BooleanSupplier done) {
    int i = 0;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    } while (++i < 2000 && !done.getAsBoolean());
    assertTrue("timed out: " + game, done.getAsBoolean());
  }

  /** Waits until no job or payment runs. */
  protected void waitIdle() {
    waitFor(() -> agent.getJobState() == SGAgent.JOBSTATE_IDLE && agent.getPayState() == SGAgent.PAYSTATE_IDLE);
  }

  protected void loginGame() {
    assertTrue(agent.setStartupParams("gameServerClass=com.sg.calnovan.SGGameServerDemo"));
    assertTrue(agent.login());
    waitFor(() -> agent.getUsrState() == SGAgent.USRSTATE_LOGINEDGAME);
  }
}
