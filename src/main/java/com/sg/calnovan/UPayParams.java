/*
 * A mutable holder for purchase parameters: product id, quantity, ratio and a vip string. Each
 * accessor touches one field with no checks, so the ints start at 0 and the strings at null until
 * set.
 */
package com.sg.calnovan;

/**
 * 支付参数
 */
public class UPayParams {

  //region 成员变量
  /** 商品id */
  private String productID;
  /** 购买数量 */
  private int buyNum;
  /** 兑换比率 */
  private int ratio;
  /** vip */
  private String vip;
  //endregion

  //region 成员方法
  public String getProductID() {
    return productID;
  }

  public void setProductID(String productID) {
    this.productID = productID;
  }

  public int getBuyNum() {
    return buyNum;
  }

  public void setBuyNum(int buyNum) {
    this.buyNum = buyNum;
  }

  public int getRatio() {
    return ratio;
  }

  public void setRatio(int ratio) {
    this.ratio = ratio;
  }

  public String getVip() {
    return vip;
  }

  public void setVip(String vip) {
    this.vip = vip;
  }
  //endregion
}
