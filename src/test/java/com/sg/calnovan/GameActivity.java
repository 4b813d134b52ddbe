/*
 * Turns each SGActivity callback the tests use into a record in a public field, so a test can
 * start an agent operation, run the looper and then assert on what was captured. The lists grow
 * across operations, except products and orderInfos, which each begin callback clears. The pull
 * flag makes both begin callbacks return false.
 */
package com.sg.calnovan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A game's activity that records what the agent tells it. */
public class GameActivity extends SGActivity {
  /** "type:old>new:reason:op", e.g. "usr:logining game>logined game:op success:game server login". */
  public final List<String> states = new ArrayList<>();
  /** "productID state[ result]" per order state change. */
  public final List<String> orders = new ArrayList<>();
  public final List<UProduct> products = new ArrayList<>();
  public final List<UOrder> orderInfos = new ArrayList<>();
  /**
   * Shared by onTreasureChange, onLogValue and onExtMethodNotification, so a test reads their
   * entries in the order they arrived.
   */
  public final List<String> results = new ArrayList<>();
  public boolean pull;
  /**
   * Counts onProductEnd and onOrderInfoEnd calls together.
   */
  public int ends;
  public String[] treasures;
  public String details;

  @Override
  public void onStateChange(int stateType, int ostate, int nstate, int reason, int opType, String opDetail) {
    states.add(agent.getStateTypeName(stateType) + ":" + agent.getStateName(stateType, ostate) + ">"
        + agent.getStateName(stateType, nstate) + ":" + agent.getStateChangeReasonName(reason) + ":" + agent.getOpName(opType));
  }

  @Override
  public boolean onProductBegin(int productNum) {
    products.clear();
    return !pull;
  }

  @Override
  public void onProductFound(UProduct product) {
    products.add(product);
  }

  @Override
  public void onProductEnd() {
    ends++;
  }

  @Override
  public boolean onOrderInfoBegin(int orderInfoNum) {
    orderInfos.clear();
    return !pull;
  }

  @Override
  public void onOrderInfoFound(UOrder orderInfo) {
    orderInfos.add(orderInfo);
  }

  @Override
  public void onOrderInfoEnd() {
    ends++;
  }

  @Override
  public void onOrderStateChange(String productId, int buyNum, String orderId, String state, String result) {
    orders.add(productId + " " + state + (result != null ? " " + result : ""));
  }

  @Override
  public void onTreasureListFound(String[] ss) {
    treasures = ss;
  }

  @Override
  public void onTreasureChange(String name, int total) {
    results.add(name + "=" + total);
  }

  @Override
  public void onLogValue(String key, int value, String description) {
    results.add(key + "=" + value + "," + description);
  }

  @Override
  public void onPlayerDetails(String playerDetails) {
    details = playerDetails;
  }

  @Override
  public void onExtMethodNotification(String method, int type, String s) {
    results.add(method + " " + type + " " + s);
  }

  public String lastState() {
    // Throws if no state change has been recorded yet.
    return states.get(states.size() - 1);
  }

  @Override
  public String toString() {
    // AgentTestBase.waitFor puts this in its timeout message, so a failed wait shows everything
    // recorded.
    return states + " " + orders + " " + results + " " + Arrays.toString(treasures);
  }
}
