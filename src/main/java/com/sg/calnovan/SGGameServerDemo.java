/*
 * Demo game server that keeps everything in memory. init seeds eight products and two treasures
 * into maps, and later calls read or change those maps. An order goes from generated to succeeded
 * to delivered through getOrder, notifyOrderAccepted and deliverOrder, in that order. Log entries
 * are integer counters keyed by name: log changes them and getLogValue reads them. init must run
 * first, because every method except login, logout, startGame and stopGame uses maps that stay
 * null until then.
 */
package com.sg.calnovan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGGameServerDemo implements SGGameServerInterface {

  HashMap<String, UProduct> products;  //productID --> UProduct
  HashMap<String, OrderInfo> orders; //orderID(unique) --> OrderInfo
  HashMap<String, Treasure> treasures; //ID(unique) --> Treasure
  HashMap<String, Log> logs; //key --> Log

  /**
   * Makes init run only once, so a second call neither clears the maps nor adds the products
   * again.
   */
  boolean initialized;

  /**
   * Each of the 8 characters comes from 16 distinct choices, which gives 16^8 possible ids, and a
   * new Random is created on every call.
   */
  private String generateRandomId() {
    Random random = new Random();
    byte ids[] = new byte[8];
    for(int i = 0; i < ids.length; ++i) {
      int pos = random.nextInt(16);
      if(pos < 10)
          ids[i] = (byte)('0' + pos); //['0', '9']
      else {
        ids[i] = (byte)('a' + pos); //['k', 'p']
      }
    }

    return new String(ids);
  }
  private String generateUniqueProductId() {
    String productId;
    // Keeps drawing until the id is absent from the map, so product ids stay unique, and orders
    // and treasures use the same loop.
    do {
      productId = generateRandomId();
    } while(products.get(productId) != null);

    return productId;
  }
  private String generateUniqueOrderId() {
    String orderId;
    do {
      orderId = generateRandomId();
    } while(orders.get(orderId) != null);

    return orderId;
  }
  private String generateUniqueTreasureId() {
    String treasureId;
    do {
      treasureId = generateRandomId();
    } while(treasures.get(treasureId) != null);

    return treasureId;
  }
  /**
   * Only name, price and coins vary, and the other fields get fixed demo values before the product
   * is stored under its new id.
   */
  private void addProduct(String name, int price, int coins) {
    UProduct product = new UProduct();
    product.setProductID(generateUniqueProductId());
    product.setProductName(name);
    product.setProductDesc("");
    product.setRoleID("");
    product.setRoleName("");
    product.setRoleLevel(0);
    product.setServerID("");
    product.setServerName("");
    product.setPrice(price);
    product.setCoins(coins);
    product.setAppID(4);
    product.setAppName("SGUtil");
    products.put(product.getProductID(), product);
  }

  /**
   * The random id is used only as the map key, while incTreasure and getTreasureList match
   * treasures by name.
   */
  private void addTreasure(String name, int count) {
    Treasure treasure = new Treasure();
    treasure.id = generateUniqueTreasureId();
    treasure.name = name;
    treasure.count = count;
    treasures.put(treasure.id, treasure);
  }

@Override
  public void init(SGAgent agent, Map<String, String> params, String extension) {
    if(!initialized) {
    initialized = true;
    products  = new HashMap<String, UProduct>(8);
    orders    = new HashMap<String, OrderInfo>();
    treasures = new HashMap<String, Treasure>(8);
    logs      = new HashMap<String, Log>(64);

    // getProductList sorts by price, so English 900 (price 1) comes first and the full set (price
    // 150) comes last.
    addProduct("English 900", 1, 100);
    addProduct("新概念1", 10, 1000);
    addProduct("新概念2", 20, 2000);
    addProduct("新概念3", 30, 3000);
    addProduct("新概念4", 40, 4000);
    addProduct("新概念5", 50, 5000);
    addProduct("新概念6", 60, 6000);
    addProduct("新概念全集", 150, 21000);

    addTreasure("GoldMedal", 10);
    addTreasure("SilverMedal", 100);
    }
  }
@Override
  public UAccount login() {
    // Returns the same fixed demo account on every call, with no credentials checked.
    return new UAccount("sg_demo", "sg_demo");
  }
@Override
  public String getPlayerDetails() {
    // The demo player is the account login() gives, with the treasure list as "name=count" items.
    UAccount account = login();
    JSONObject details = SGJsonUtil.createJSONObject();
    SGJsonUtil.putJSONObjectString(details, "accountID", account.getAccountID());
    SGJsonUtil.putJSONObjectString(details, "accountName", account.getAccountName());
    JSONArray treasureList = SGJsonUtil.createJSONArray(details, "treasures");
    // The extension is passed as null, and getTreasureList does not read it.
    for(String treasure : getTreasureList(null)) {
      treasureList.put(treasure);
    }
    return SGJsonUtil.stringifyJSONObject(details);
  }
@Override
  public List<UProduct> getProductList(String extension) {
    // Copies the values into a new list, so sorting does not touch the map.
    List<UProduct> productList = new ArrayList<UProduct>(products.size());
    for(Map.Entry<String, UProduct> entry: products.entrySet()) {
      productList.add(entry.getValue());
    }

    // by price, then by coins
    Collections.sort(productList, new Comparator<UProduct>() {
      @Override
        public int compare(UProduct lhs, UProduct rhs) {
          // Prices 10 and 20 give -10, so the price-10 product sorts first, and equal prices are
          // ordered by coins.
          int d = lhs.getPrice() - rhs.getPrice();
          if(d == 0)
            return lhs.getCoins() - rhs.getCoins();
          else return d;
        }
    });

    return productList;
  }
@Override
  public UOrderTicket getOrder(UProduct product, UPayParams payParams) {
    // Only single-unit purchases are accepted here, so buyNum 2 gets null.
    if(payParams.getBuyNum() != 1) {
      return null; //no available product now
    }

    // The product must exist in the catalog, and the caller's object is used only for its id.
    UProduct stockProduct = products.get(product.getProductID());
    if(stockProduct == null) {
      return null;
    }

    OrderInfo order = new OrderInfo();
    order.orderId = generateUniqueOrderId();
    order.productId = product.getProductID();
    order.buyNum = payParams.getBuyNum();
    order.state = "generated";
    // Wall-clock milliseconds, which getOrderInfoList uses to sort orders.
    order.generatedTime = System.currentTimeMillis();
    order.completedTime = 0;
    order.deliveredTime = 0;

    orders.put(order.orderId, order);

    // The ticket pairs the new order id with a fixed local notify address.
    return new UOrderTicket(order.orderId, "http://127.0.0.1/userver/payment_notify.php");
  }
@Override
  public void notifyOrderAccepted(String orderID, String productID, int buyNum) {
    OrderInfo order = orders.get(orderID);

    // An unknown or already accepted order is left unchanged. productID and buyNum are not used.
    if(order != null && order.state.equals("generated")) {
      order.state = "succeeded";
      order.completedTime = System.currentTimeMillis();
    }
  }
@Override
  public String getOrderState(String orderID, String productID, int buyNum) {
    // The lookup uses the order id alone, and productID and buyNum are not read.
    OrderInfo order = orders.get(orderID);

    if(order != null) {
      return order.state;
    } else {
      return null; //No such order
    }
  }
@Override
  public String deliverOrder(String orderID, String productID, int buyNum) {
    OrderInfo order = orders.get(orderID);

    // Only a succeeded order can be delivered, so each order is delivered at most once, and
    // generated or unknown orders get BAD.
    if(order != null && order.state.equals("succeeded")) {
      order.state = "delivered";
      order.deliveredTime = System.currentTimeMillis();
      return "OK";
    } else {
      return "BAD";
    }
  }
@Override
  public List<UOrder> getOrderInfoList(String extension) {
    List<UOrder> orderList = new ArrayList<UOrder>(orders.size());

    for(Map.Entry<String, OrderInfo> entry: orders.entrySet()) {
      OrderInfo order = entry.getValue();
      UProduct product = products.get(order.productId);

      UOrder uOrder = new UOrder();
      // The ticket starts empty and is then given the map key as its id and an empty extension.
      UOrderTicket orderTicket = new UOrderTicket(null, null);
      UPayParams payParams = new UPayParams();
      uOrder.setPayParams(payParams);
      uOrder.setOrderTicket(orderTicket);

      uOrder.setState(order.state);
      uOrder.setGeneratedTime(order.generatedTime);
      uOrder.setCompletedTime(order.completedTime);
      uOrder.setDeliveredTime(order.deliveredTime);

      orderTicket.setOrderID(entry.getKey());
      orderTicket.setExtension("");

      payParams.setProductID(product.getProductID());
      payParams.setBuyNum(order.buyNum);
      // Ratio is fixed at 1 and vip is empty in this demo.
      payParams.setRatio(1);
      payParams.setVip("");

      orderList.add(uOrder);
    }

    Collections.sort(orderList, new Comparator<UOrder>() {
      @Override
      public int compare(UOrder a, UOrder b) {
        // Sorts the oldest generated order first.
        return (int)(a.getGeneratedTime() - b.getGeneratedTime());
      }
    });

    return orderList;
  }
@Override
  public String[] getTreasureList(String extension) {
    // Each entry is written as name=count, e.g. GoldMedal=10 right after init.
    String[] ss = new String[treasures.size()];
    int index = 0;
    for(Map.Entry<String, Treasure> entry: treasures.entrySet()) {
      Treasure treasure = entry.getValue();
      ss[index++] = treasure.name + '=' + treasure.count;
    }
    Arrays.sort(ss, new Comparator<String>() {
      @Override
      public int compare(String a, String b) {
        // Compares only the text before the first '=', so GoldMedal comes before SilverMedal.
        return a.substring(0, a.indexOf('=')).compareTo(b.substring(0, b.indexOf('=')));
      }
    });

    return ss;
  }
@Override
  public int incTreasure(String treasureName, int delta) {
    // Searches by name in map order and changes the first treasure with a matching name.
    for(Map.Entry<String, Treasure> entry: treasures.entrySet()) {
      Treasure treasure = entry.getValue();
      if(treasure.name.equals(treasureName)) {
        treasure.count += delta;
        // Counts are clamped at zero: GoldMedal at 10 with delta -15 becomes 0.
        if(treasure.count < 0) {
          treasure.count = 0;
        }
        return treasure.count;
      }
    }
    // -1 marks an unknown name, and no clamped count can be negative.
    return -1;
  }
@Override
  public String logout(UAccount account) {
    return "OK";
  }
@Override
  public boolean startGame() {
    return true;
  }
@Override
  public boolean stopGame() {
    return true;
  }
@Override
  public boolean log(char action, String key, int value, String description, boolean useMD5Sign) {
    switch(action) {
      // Session actions succeed without touching logs, even when key is null.
      case SGGAMESERVER_LOG_ACTION_LOGIN : //I
      case SGGAMESERVER_LOG_ACTION_LOGOUT : //O
      case SGGAMESERVER_LOG_ACTION_STARTGAME : //B
      case SGGAMESERVER_LOG_ACTION_STOPGAME : //E
        return true; //no action available yet
    }

    // Value actions need a key, so a null key fails.
    if(key == null) {
      return false;
    }

    boolean modified = false;
    Log log = logs.get(key);
    // A new entry starts at 0 with the given description, and later calls keep that first
    // description.
    if(log == null) {
      modified = true;
      log = new Log();
      log.key = key;
      log.description = description;
      log.value = 0;
    }

    switch(action) {
      case SGGAMESERVER_LOG_ACTION_INCVALUE:
        // Adding 5 to a new key stores 5.
        log.value += value;
        modified = true;
      break;
      case SGGAMESERVER_LOG_ACTION_DECVALUE:
        log.value -= value;
        modified = true;
      break;
     case SGGAMESERVER_LOG_ACTION_MINVALUE:
       // Keeps the smaller value: a new entry (0) given 7 stays 0, and given -3 becomes -3.
       log.value = (log.value > value ? value : log.value);
        modified = true;
      break;
     case SGGAMESERVER_LOG_ACTION_MAXVALUE:
       // Keeps the larger value: a new entry (0) given 7 becomes 7.
       log.value = (log.value < value ? value : log.value);
        modified = true;
      break;
      case SGGAMESERVER_LOG_ACTION_UPDATEVALUE:
        log.value = value;
        modified = true;
      break;
      default:
        // unknown action: a new log is not stored
        modified = false;
      break;
    }

    // An existing entry is changed in place, so this put matters only for new keys, and an unknown
    // action leaves them unstored.
    if(modified) {
      logs.put(key, log);
    }

    // Returns true even when an unknown action stored nothing.
    return true;
  }
@Override
  public String getLogValue(String key, int defaultValue) {
    if(key != null) {
      Log log = logs.get(key);
      if(log != null) {
        // The reply is value,description, e.g. 5,Score, while a missing key gives the default and
        // an empty description, e.g. 0,.
        return "" + log.value + "," + log.description;
      }
    }

    return "" + defaultValue + ",";
  }

  private class Log {
    String key; //unique
    int value;
    String description;
  }

  private class Treasure {
    String id; //unique
    String name;
    int count;
  }

  private class OrderInfo {
    /**
     * <p>服务器订单ID，8位随机字符。</p>
    */
    String orderId;

    /**
     * <p>产品ID。</p>
    */
    String productId;

    /**
     * <p>购买数量。</p>
    */
    int buyNum;
 
    /**
     *
     * <p>订单状态</p>
     * 
     * <p>"generated"  表示该订单已经由服务器生成</p>
     * <p>"succeeded"  表示该订单已被确认接受，尚未发货</p>
     * <p>"delivered"  表示该订单已发货</p>
     */
    String state;
 
    /**
     * <p>订单生成时间，单位为毫秒。</p>
    */
    long generatedTime;
    
    /**
     * <p>订单完成时间，单位为毫秒。</p>
    */
    long completedTime;
    
    /**
     * <p>订单发货时间，单位为毫秒。</p>
    */
    long deliveredTime;
  }
}
