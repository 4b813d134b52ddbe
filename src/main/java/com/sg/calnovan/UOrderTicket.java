package com.sg.calnovan;

/**
 * 订单票据
 */
public class UOrderTicket {

  //region 成员变量
  /** 订单号 */
  private String orderID;
  /** 透传渠道sdk支付接口一些信息 */
  private String extension;
  //endregion

  //region 成员方法

  /**
   * 构造订单票据
   * @param orderID 订单号
   * @param extension 透传渠道sdk支付接口一些信息
   */
  public UOrderTicket(String orderID,String extension) {
    // Either argument may be null. Nothing is checked.
    super();
    this.orderID = orderID;
    this.extension = extension;
  }

  /**
   * 获取订单号
   * @return 订单号
   */
  public String getOrderID() {
      return orderID;
  }

  /**
   * 设置订单号
   * @param orderID 订单号
   */
  public void setOrderID(String orderID) {
    this.orderID = orderID;
  }

  /**
   * 获取传递渠道sdk支付接口一些信息
   * @return 订单透传内容
   */
  public String getExtension() {
    // Returned exactly as stored, with no parsing.
    return extension;
  }

  /**
   * 设置传递渠道sdk支付接口一些信息
   * @param extension 订单透传内容
   */
  public void setExtension(String extension) {
    this.extension = extension;
  }
  //endregion
}
