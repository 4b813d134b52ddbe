/*
 * A plain mutable holder for one order, grouping its product, pay parameters and ticket with three
 * status strings, a treasure string and three long timestamps. Every method reads or writes one
 * private field with no checks, copying or derived values, so references stay null and times stay
 * 0 until set. What the state strings mean and which unit the times use is left to the callers.
 */
package com.sg.calnovan;

/**
 * 订单
 */
public class UOrder {

  //region 成员变量
  /** 商品 */
  private UProduct product;
  /** 支付参数 */
  private UPayParams payParams;
  /** 票据 */
  private UOrderTicket orderTicket;
  /** 状态 */
  private String state;
  /** 获取结果 */
  private String getResult;
  /** 发货结果 */
  private String dlvResult;
  /** 宝物 */
  private String treasure;
  /** 生成时间 */
  private long generatedTime;
  /** 完成时间 */
  private long completedTime;
  /** 发货时间 */
  private long deliveredTime;
  //endregion

  //region 成员方法
  public UProduct getProduct() {
    return product;
  }

  public void setProduct(UProduct product) {
    this.product = product;
  }

  public UPayParams getPayParams() {
    return payParams;
  }

  public void setPayParams(UPayParams payParams) {
    this.payParams = payParams;
  }

  public UOrderTicket getOrderTicket() {
    return orderTicket;
  }

  /**
   * The ticket is kept by reference, so a later setOrderID or setExtension on the same
   * UOrderTicket object shows through getOrderTicket.
   */
  public void setOrderTicket(UOrderTicket orderTicket) {
    this.orderTicket = orderTicket;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getGetResult() {
    return getResult;
  }

  public void setGetResult(String getResult) {
    this.getResult = getResult;
  }

  public String getDlvResult() {
    return dlvResult;
  }

  public void setDlvResult(String dlvResult) {
    this.dlvResult = dlvResult;
  }

  public String getTreasure() {
    return treasure;
  }

  public void setTreasure(String treasure) {
    this.treasure = treasure;
  }

  /**
   * The three timestamps are independent; setting one never fills in the others, and an unset one
   * reads as 0.
   */
  public long getGeneratedTime() {
    return generatedTime;
  }

  public void setGeneratedTime(long generatedTime) {
    this.generatedTime = generatedTime;
  }

  public long getCompletedTime() {
    return completedTime;
  }

  public void setCompletedTime(long completedTime) {
    this.completedTime = completedTime;
  }

  public long getDeliveredTime() {
    return deliveredTime;
  }

  public void setDeliveredTime(long deliveredTime) {
    this.deliveredTime = deliveredTime;
  }
  //endregion
}
