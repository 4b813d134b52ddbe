/*
 * A mutable record of a purchasable item together with the role, server, game and channel it is
 * bought for. Every method is a plain getter or setter on one private field. Nothing is validated
 * or derived, so strings start as null and ints as 0 until a caller sets them.
 */
package com.sg.calnovan;

/**
 * 商品
 */
public class UProduct {

	//region 成员变量
	/** 商品id */
	private String productID;
	/** 商品名称 */
	private String productName;
	/** 商品描述 */
	private String productDesc;
	/** 角色id */
	private String roleID;
	/** 角色名称 */
	private String roleName;
	/** 角色等级 */
	private int roleLevel;
	/** 服务器id */
	private String serverID;
	/** 服务器名称 */
	private String serverName;
	/** 商品价格，单位分 */
	private int price;
	/** 游戏币数量 */
	private int coins;
	/** 产品id */
	private int appID;
	/** 游戏名称 */
	private String appName;
	/** 渠道产品id */
	private String channelProductID;
	/** 渠道product名称 */
	private String channelProductName;
	/** 渠道产品json*/
	private String channelProductJSON;
	//endregion

	//region 成员方法
	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getRoleID() {
		return roleID;
	}

	public void setRoleID(String roleID) {
		this.roleID = roleID;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public int getRoleLevel() {
		return roleLevel;
	}

	public void setRoleLevel(int roleLevel) {
		this.roleLevel = roleLevel;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getPrice() {
		return price;
	}

	/**
	 * The price is held in whole fen and is never converted here; SGUtil.getPriceYuanText turns a
	 * stored 600 into "6.00", and getPriceYuanDouble turns it into 6.0.
	 */
	public void setPrice(int price) {
		this.price = price;
	}

	public int getCoins() {
		return coins;
	}

	/**
	 * The coin count is stored separately from the price, so changing one never updates the other.
	 */
	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getAppID() {
		return appID;
	}

	/**
	 * The app id is an int, while the channel product id below is a String, so the two cannot be
	 * swapped without conversion.
	 */
	public void setAppID(int appID) {
		this.appID = appID;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getChannelProductID() {
		return channelProductID;
	}

	public void setChannelProductID(String channelProductID) {
		this.channelProductID = channelProductID;
	}

	public String getChannelProductName() {
		return channelProductName;
	}

	public void setChannelProductName(String channelProductName) {
		this.channelProductName = channelProductName;
	}

	public String getChannelProductJSON() {
		return channelProductJSON;
	}

	/**
	 * The channel JSON is stored as raw text and is never parsed here, so malformed content only
	 * surfaces in whatever code reads it later.
	 */
	public void setChannelProductJSON(String channelProductJSON) {
		this.channelProductJSON = channelProductJSON;
	}
	//endregion
}
