/*
 * Declares what a game server back end must support: one-time init, login and logout, a product
 * catalog, an order cycle of create, accept, query and deliver, treasure counts, and keyed
 * statistics. An order is named by the ticket id that getOrder returns, and the accept, state and
 * deliver calls take that id back. The action characters below are the codes passed to log, where
 * they select either a session event or a change to a keyed value.
 */
package com.sg.calnovan;

import java.util.List;
import java.util.Map;

/**
 * <p>游戏服务器接口定义</p>
*/
public interface SGGameServerInterface {
/* Log Action 定义
*/
  char SGGAMESERVER_LOG_ACTION_LOGIN         = 'I';
  char SGGAMESERVER_LOG_ACTION_LOGOUT        = 'O';
  char SGGAMESERVER_LOG_ACTION_STARTGAME     = 'B';
  char SGGAMESERVER_LOG_ACTION_STOPGAME      = 'E';
  /**
   * These value actions add to, subtract from, keep the larger or smaller of, or replace the value
   * stored under a key.
   */
  char SGGAMESERVER_LOG_ACTION_INCVALUE      = '+';
  char SGGAMESERVER_LOG_ACTION_DECVALUE      = '-';
  char SGGAMESERVER_LOG_ACTION_MAXVALUE      = '>';
  char SGGAMESERVER_LOG_ACTION_MINVALUE      = '<';
  char SGGAMESERVER_LOG_ACTION_UPDATEVALUE   = '=';
  char SGGAMESERVER_LOG_ACTION_LOG           = '=';

  /**
   * <p>初始化游戏服务器</p>
   *
   * @param agent SGAgent 实例。
  */
  void init(SGAgent agent, Map<String, String> params, String extension);

  /**
   * <p>登陆获取账号</p>
  */
  UAccount login();

  /**
   * <p>返回当前玩家的信息。</p>
  */
  String getPlayerDetails();
  /**
   * <p>获取产品列表。</p>
  */
  List<UProduct> getProductList(String extension);

  /**
   * <p>生成订单</p>
   *
   * <p>根据产品信息生成相应的订单，不能生成时返回null。</p>
  */
  UOrderTicket getOrder(UProduct product, UPayParams payParams);

  /**
   * <p>通知服务器订单已被接受。</p>
  */
  public void notifyOrderAccepted(String orderID, String productID, int buyNum);
  /**
   * Reports an order's state by its id, and the demo returns null for an unknown id.
   */
  public String getOrderState(String orderID, String productID, int buyNum);

  /**
   * <p>通知服务器发货</p>
  */
  String deliverOrder(String orderID, String productID, int buyNum);

  /**
   * <p>获取订单列表</p>
  */
  List<UOrder> getOrderInfoList(String extension);

  /**
   * <p>获取宝物列表，每项为 "名称=数量"。</p>
  */
  String[] getTreasureList(String extension);

  /**
   * <p>增减宝物数量，返回新的数量。</p>
  */
  int incTreasure(String treasureName, int count);

  /**
   * <p>用户下线</p>
  */
  String logout(UAccount uAccount);

  /**
   * <p>开始游戏</p>
  */
  boolean startGame();

  /**
   * <p>暂停游戏</p>
  */
  boolean stopGame();

  /**
   * <p>游戏统计，action 为上面定义的 Log Action</p>
  */
  boolean log(char action, String key, int value, String description, boolean useMD5Sign);

  /**
   * <p>获取和某个key关联的统计值和描述信息</p>
  */
  String getLogValue(String key, int value);
}
