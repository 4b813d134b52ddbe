/*
 * Drives one whole session through the agent's callbacks, each step started from the callback that
 * reports the previous one done. onPostInitialization chooses the demo game server. The user state
 * reaching initialized after init starts login, and reaching logined game requests the products.
 * onProductEnd buys the first product reported. The pay state returning to idle asks for the
 * treasure list, whose arrival starts logout. Initialized again after logout or a failed operation
 * sets sessionOver, which DemoGame polls while it runs the looper.
 */
package com.sg.calnovan.demo;

import android.os.Bundle;

import com.sg.calnovan.SGActivity;
import com.sg.calnovan.SGAgent;
import com.sg.calnovan.UProduct;

import java.util.Arrays;

/**
 * A game on the SDK: chooses the demo game server, logs in, lists the products sorted, buys the
 * cheapest with the GoldMedal treasure, lists the treasures and logs out. Every SGClient callback
 * is printed to stdout.
 */
public class DemoGameActivity extends SGActivity {
  /** True once the logout has come back to "initialized". */
  public boolean sessionOver;
  /**
   * First product reported in the current listing; onProductBegin resets it so a later listing
   * never buys a product from an earlier one.
   */
  private UProduct cheapest;

  private static void print(String s) {
    System.out.println(s);
  }

  @Override
  public void onPostInitialization(Bundle bundle) {
    print("setStartupParams: " + agent.setStartupParams("gameServerClass=com.sg.calnovan.SGGameServerDemo"));
  }

  @Override
  public void onStateChange(int stateType, int ostate, int nstate, int reason, int opType, String opDetail) {
    print("[" + agent.getStateTypeName(stateType) + "] " + agent.getStateName(stateType, ostate) + " -> "
        + agent.getStateName(stateType, nstate) + " (" + agent.getStateChangeReasonName(reason) + ", "
        + agent.getOpName(opType) + ")" + (opDetail != null ? " " + opDetail : ""));
    // Transitions into initialized are told apart by their operation: after init the session
    // starts, and after logout or any failed operation the session counts as over, so a failed
    // login also ends the run.
    if (stateType == SGAgent.STATE_TYPE_USR && nstate == SGAgent.USRSTATE_INITIALIZED) {
      if (opType == SGAgent.OP_INIT) {
        print("login: " + agent.login());
      } else if (opType == SGAgent.OP_LOGOUT || reason == SGAgent.STATE_CHANGE_REASON_OP_FAILURE) {
        sessionOver = true;
      }
    } else if (stateType == SGAgent.STATE_TYPE_USR && nstate == SGAgent.USRSTATE_LOGINEDGAME) {
      print("account: " + agent.getAccount().getAccountName() + ", device " + agent.getDeviceID());
      print("getProducts: " + agent.getProducts(null, true));
    } else if (stateType == SGAgent.STATE_TYPE_PAY && nstate == SGAgent.PAYSTATE_IDLE) {
      // Any return of the pay state to idle, such as the end of the purchase started in
      // onProductEnd whatever its outcome, moves on to fetching the treasure list.
      print("getTreasureList: " + agent.getTreasureList(null));
    }
  }

  @Override
  public boolean onProductBegin(int productNum) {
    print("onProductBegin " + productNum);
    cheapest = null;
    // Returning true lets the products be delivered through onProductFound and onProductEnd.
    return true;
  }

  @Override
  public void onProductFound(UProduct product) {
    if (product != null) {
      print("onProductFound " + product.getProductID() + " " + product.getProductName() + " price "
          + product.getPrice() + " coins " + product.getCoins());
      // Only the first non-null product is kept, so that is the one bought.
      if (cheapest == null) {
        cheapest = product;
      }
    }
  }

  @Override
  public void onProductEnd() {
    print("onProductEnd");
    // With an empty listing no purchase is started here and the chain of steps stops.
    if (cheapest != null) {
      print("buyProduct " + cheapest.getProductName() + ": " + agent.buyProduct(cheapest.getProductID(), 1, "GoldMedal"));
    }
  }

  @Override
  public void onOrderStateChange(String productId, int buyNum, String orderId, String state, String result) {
    print("onOrderStateChange product " + productId + " x" + buyNum + " order " + orderId + " " + state
        + (result != null ? " " + result : ""));
  }

  @Override
  public void onTreasureListFound(String[] treasureList) {
    print("onTreasureListFound " + Arrays.toString(treasureList));
    // Logout is the last step; its return to initialized is what sets sessionOver.
    print("logout: " + agent.logout());
  }

  @Override
  public void onLog(String log) {
    // print rather than println, so the log text is written as given with no line break added.
    System.out.print("log: " + log);
  }

  @Override
  public void onLog(String tag, String msg) {
    System.out.print("log: " + tag + "     " + msg);
  }
}
