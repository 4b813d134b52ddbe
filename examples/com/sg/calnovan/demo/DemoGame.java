package com.sg.calnovan.demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts DemoGameActivity as Android would and runs the main looper until its session is over.
 * Run with: mvn -q test -Dtest=DemoGame. The activity is not destroyed, since SGActivity.onDestroy
 * ends the process.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoGame {
  @Test
  public void run() throws InterruptedException {
    DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
    long end = System.currentTimeMillis() + 30000;
    while (!game.sessionOver && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    System.out.println(game.sessionOver ? "session over" : "session did not end in 30 s");
  }
}
