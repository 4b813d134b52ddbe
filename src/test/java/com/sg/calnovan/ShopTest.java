/*
 * Drives the agent's shop through the fixture AgentTestBase provides: each agent call is followed
 * by waitIdle or waitFor so queued work finishes, and then the game's recorded products, orders,
 * order infos, states and end count are checked. UnsortedServer replaces the game server after
 * loginGame, so the list order and the number of list fetches can be observed. buyCheapest needs a
 * logged-in game: it fetches the pushed list, buys its first entry and returns that product ID,
 * which starts every order record such as "<id> ordering".
 */
package com.sg.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.u8.sdk.plugin.U8Pay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Products, buying, resuming an order and the order list. */
public class ShopTest extends AgentTestBase {

  /** A game's server whose list comes unsorted, with two products at one price. */
  public static class UnsortedServer extends SGGameServerDemo {
    /**
     * Counts getProductList calls, so a list reused from the cache can be told apart from a fresh
     * fetch.
     */
    int listCalls;

    @Override
    public List<UProduct> getProductList(String extension) {
      listCalls++;
      List<UProduct> list = new ArrayList<>();
      // Listed as b, c, a. Sorted by price and then coins, the order becomes a (6, 60), c (6, 70),
      // b (12, 10): a and c tie on price 6 and 60 coins come before 70, while b is last despite
      // having the fewest coins.
      list.add(product("b", 12, 10));
      list.add(product("c", 6, 70));
      list.add(product("a", 6, 60));
      return list;
    }

    /**
     * Sets only the ID, price and coins; every other product field keeps its default.
     */
    private static UProduct product(String id, int price, int coins) {
      UProduct p = new UProduct();
      p.setProductID(id);
      p.setPrice(price);
      p.setCoins(coins);
      return p;
    }
  }

  /**
   * Null entries map to null instead of throwing, since the product list can end with a null
   * marker (see wantProduct below).
   */
  private List<String> ids() {
    return game.products.stream().map(p -> p == null ? null : p.getProductID()).collect(Collectors.toList());
  }

  private String buyCheapest() {
    // With sorting on, index 0 holds the lowest price, so this buys the first product of the
    // sorted list.
    assertTrue(agent.getProducts(null, true));
    waitIdle();
    String id = game.products.get(0).getProductID();
    assertTrue(agent.buyProduct(id, 1, "GoldMedal"));
    return id;
  }

  private UnsortedServer loginWithUnsortedServer() {
    // Logs in first and only then swaps in a new UnsortedServer, so listCalls counts only the
    // fetches the test itself makes.
    loginGame();
    UnsortedServer server = new UnsortedServer();
    server.init(agent, null, null);
    agent.setGameServer(server, null);
    return server;
  }

  @Test
  public void productsArePushedSortedByPriceThenCoins() {
    loginWithUnsortedServer();
    assertTrue(agent.getProducts(null, true));
    waitIdle();
    assertEquals(Arrays.asList("a", "c", "b"), ids());
    assertEquals(2, game.ends);
    agent.wantProduct();
    waitIdle();
    assertNull(game.products.get(3));

    assertTrue(agent.getProducts(null, false));
    waitIdle();
    assertEquals(Arrays.asList("b", "c", "a"), ids());
  }

  @Test
  public void productsArePulledOneByOne() {
    loginGame();
    game.pull = true;
    int ends = game.ends;
    assertTrue(agent.getProducts(null, true));
    waitIdle();
    assertTrue(game.products.isEmpty());
    for (int i = 0; i < 8; i++)
      agent.wantProduct();
    waitIdle();
    assertEquals(8, game.products.size());
    assertEquals(1, game.products.get(0).getPrice());
    assertEquals(ends + 1, game.ends);
    agent.wantProduct();
    waitIdle();
    assertNull(game.products.get(8));
  }

  @Test
  public void cachedListIsReusedOnlyForTheSameNonNullFilter() {
    UnsortedServer server = loginWithUnsortedServer();
    // Traces the cache per filter: f fetches (1 call), f again reuses (still 1), null fetches (2),
    // null again fetches again (3), and g fetches (4). Only a repeated non-null filter skips the
    // server.
    String[] filters = {"f", "f", null, null, "g"};
    int[] calls = {1, 1, 2, 3, 4};
    for (int i = 0; i < filters.length; i++) {
      assertTrue(agent.getProducts(filters[i], true));
      waitIdle();
      assertEquals("filter " + i, calls[i], server.listCalls);
    }
  }

  @Test
  public void unpaidBuyFails() {
    loginGame();
    String id = buyCheapest();
    waitIdle();
    assertEquals(Arrays.asList(id + " ordering", id + " ordered", id + " paying", id + " failed"), game.orders);
    assertEquals("pay:paying>idle:op failure:pay", game.lastState());
    assertFalse(agent.buyProduct("no-such-product", 1, null));
  }

  @Test
  public void paidBuyIsConfirmedAndDelivered() {
    loginGame();
    agent.setOrderStateCheckingIntervals(new int[] {1, 1, 2, 2, 4});
    // Marks the next payment as paid, so the order goes on to accepted instead of failed.
    U8Pay.getInstance().setNextPayPaid(true);
    String id = buyCheapest();
    waitFor(() -> game.orders.contains(id + " delivered OK"));
    assertEquals(Arrays.asList(id + " ordering", id + " ordered", id + " paying", id + " accepted"), game.orders.subList(0, 4));
    // The test doesn't fix how many records fall between the first four and the last three, so
    // confirming is only checked for presence.
    assertTrue(game.orders.contains(id + " confirming"));
    assertEquals(Arrays.asList(id + " succeeded", id + " delivering", id + " delivered OK"),
        game.orders.subList(game.orders.size() - 3, game.orders.size()));
    assertEquals(SGAgent.PAYSTATE_IDLE, agent.getPayState());
  }

  @Test
  public void acceptedOrderIsResumedAndFinalOneReReported() {
    loginGame();
    agent.setOrderStateCheckingIntervals(new int[0]);
    U8Pay.getInstance().setNextPayPaid(true);
    String id = buyCheapest();
    waitIdle();
    assertEquals(id + " accepted", game.orders.get(game.orders.size() - 1));

    assertTrue(agent.getOrderInfoList(null));
    waitIdle();
    String orderID = game.orderInfos.get(0).getOrderTicket().getOrderID();
    assertSame(game.products.get(0), agent.getProductByOrderID(orderID));
    waitFor(() -> "succeeded".equals(agent.getGameServer().getOrderState(orderID, id, 1)));

    assertTrue(agent.getProducts(null, true));
    // Runs just one main-looper task, so the product job has started but not finished. While it
    // runs, getOrderState is refused; after waitIdle the call is accepted and the order gets
    // delivered.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals(SGAgent.JOBSTATE_GETTINGPRODUCTS, agent.getJobState());
    assertFalse(agent.getOrderState(orderID));
    waitIdle();
    assertTrue(agent.getOrderState(orderID));
    waitFor(() -> game.orders.contains(id + " delivered OK"));
    // Asking again about a delivered order re-reports it: exactly one more record, delivered OK,
    // is expected.
    int reported = game.orders.size();
    assertTrue(agent.getOrderState(orderID));
    waitFor(() -> game.orders.size() == reported + 1);
    assertEquals(id + " delivered OK", game.orders.get(reported));
    assertFalse(agent.getOrderState("no-such-order"));
  }

  @Test
  public void orderListIsPushedOrPulled() {
    loginGame();
    String id = buyCheapest();
    waitIdle();
    assertTrue(agent.getOrderInfoList(null));
    waitIdle();
    assertEquals(1, game.orderInfos.size());
    assertEquals(id, game.orderInfos.get(0).getProduct().getProductID());
    assertEquals("generated", game.orderInfos.get(0).getState());

    game.pull = true;
    assertTrue(agent.getOrderInfoList(null));
    waitIdle();
    assertTrue(game.orderInfos.isEmpty());
    int ends = game.ends;
    agent.wantOrderInfo();
    waitIdle();
    assertEquals(1, game.orderInfos.size());
    assertEquals(ends + 1, game.ends);
    agent.wantOrderInfo();
    waitIdle();
    assertNull(game.orderInfos.get(1));
  }
}
