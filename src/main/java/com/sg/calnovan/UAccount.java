package com.sg.calnovan;

/**
 * 用户帐号
 */
public class UAccount {

  /** 帐号id */
  private String accountID;

  /** 帐号名 */
  private String accountName;

  /** 账户openID */
  private String sgOpenID;

  /** 用户token */
  private String sgRecoverToken;

  /** 游戏key */
  private String sgGameKey;

  /** 手机号 */
  private String phone;

  /**
   * 构造用户帐号
   * @param accid 帐号id
   * @param accName 帐号名
   */
  public UAccount(String accid,String accName) {
    // openID and recover token start as "" rather than null. Game key and phone stay null until
    // set.
    super();
    accountID = accid;
    accountName = accName;
    sgOpenID = "";
    sgRecoverToken = "";
  }

  /**
   * 设置帐号id
   * @param accid 帐号id
   */
  public void setAccountID(String accid) {
    accountID = accid;
  }

  /**
   * 获取帐号id
   * @return 帐号id
   */
  public String getAccountID() {
    return accountID;
  }

  /**
   * 设置帐号名
   * @param accName 帐号名
   */
  public void setAccountName(String accName) {
    accountName = accName;
  }

  /**
   * 获取帐号名
   * @return 帐号名
   */
  public String getAccountName() {
    return accountName;
  }

  /**
   * 设置用户openID
   * @param openID openID
   */
  public void setSGOpenID(String openID) {
    sgOpenID = openID;
  }

  /**
   * 获取用户openID
   * @return openID
   */
  public String getSGOpenID() {
    // "" unless the setter was given null.
    return sgOpenID;
  }

  /**
   * 设置用户token
   * @param recoverToken 用户token
   */
  public void setSGRecoverToken(String recoverToken) {
    sgRecoverToken = recoverToken;
  }

  /**
   * 获取用户token
   * @return token
   */
  public String getSGRecoverToken() {
    return sgRecoverToken;
  }

  /**
   * 设置用户游戏key
   * @param gameKey 用户游戏key
   */
  public void setSGGameKey(String gameKey) {
    sgGameKey = gameKey;
  }

  /**
   * 获取用户游戏key
   * @return 游戏key
   */
  public String getSGGameKey() {
    return sgGameKey;
  }

  /**
   * 设置绑定的手机号
   * @param phone 用户绑定的手机号
   */
  public void setPhone(String phone) {
    this.phone = phone;
  }

  /**
   * 获取绑定的手机号
   * @return 用户绑定的手机号
   */
  public String getPhone() {
    return phone;
  }
}
