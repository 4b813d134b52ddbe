package com.sg.calnovan;

/**
 * 用户会话，由SGAgent在渠道登入鉴权后建立
 */
public class USession {

  /** 是否鉴权成功 */
  private boolean suc;

  /** 用户id */
  private int userID;

  /** 渠道用户id */
  private String sdkUserID;

  /** 用户名 */
  private String username;

  /** 渠道用户名 */
  private String sdkUsername;

  /** 鉴权token */
  private String token;

  /** 鉴权扩展信息 */
  private String extension;

  /** 渠道登入扩展信息 */
  private String loginExtension;

  /** 用户恢复token */
  private String recoverToken;

  /**
   * 设置是否鉴权成功
   * @param suc 是否鉴权成功
   */
  public void setSuc(boolean suc) {
    this.suc = suc;
  }

  /**
   * 获取是否鉴权成功
   * @return 是否鉴权成功
   */
  public boolean isSuc() {
    return suc;
  }

  /**
   * 设置用户id
   * @param userID 用户id
   */
  public void setUserID(int userID) {
    this.userID = userID;
  }

  /**
   * 获取用户id
   * @return 用户id
   */
  public int getUserID() {
    return userID;
  }

  /**
   * 设置渠道用户id
   * @param sdkUserID 渠道用户id
   */
  public void setSdkUserID(String sdkUserID) {
    this.sdkUserID = sdkUserID;
  }

  /**
   * 获取渠道用户id
   * @return 渠道用户id
   */
  public String getSdkUserID() {
    return sdkUserID;
  }

  /**
   * 设置用户名
   * @param username 用户名
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * 获取用户名
   * @return 用户名
   */
  public String getUsername() {
    return username;
  }

  /**
   * 设置渠道用户名
   * @param sdkUsername 渠道用户名
   */
  public void setSdkUsername(String sdkUsername) {
    this.sdkUsername = sdkUsername;
  }

  /**
   * 获取渠道用户名
   * @return 渠道用户名
   */
  public String getSdkUsername() {
    return sdkUsername;
  }

  /**
   * 设置鉴权token
   * @param token 鉴权token
   */
  public void setToken(String token) {
    this.token = token;
  }

  /**
   * 获取鉴权token
   * @return 鉴权token
   */
  public String getToken() {
    return token;
  }

  /**
   * 设置鉴权扩展信息
   * @param extension 鉴权扩展信息
   */
  public void setExtension(String extension) {
    this.extension = extension;
  }

  /**
   * 获取鉴权扩展信息
   * @return 鉴权扩展信息
   */
  public String getExtension() {
    return extension;
  }

  /**
   * 设置渠道登入扩展信息
   * @param loginExtension 渠道登入扩展信息
   */
  public void setLoginExtension(String loginExtension) {
    this.loginExtension = loginExtension;
  }

  /**
   * 获取渠道登入扩展信息
   * @return 渠道登入扩展信息，getLoginExtensionMap()由此解析
   */
  public String getLoginExtension() {
    return loginExtension;
  }

  /**
   * 设置用户恢复token
   * @param recoverToken 恢复token，可交给recover()
   */
  public void setRecoverToken(String recoverToken) {
    this.recoverToken = recoverToken;
  }

  /**
   * 获取用户恢复token
   * @return 恢复token
   */
  public String getRecoverToken() {
    return recoverToken;
  }
}
