/*
 * Fills one UserExtraData record and hands it to the U8 user plugin. Callers set either a data
 * type or an operation type, plus role, server, money and time fields, then call submit. submit
 * queues the plugin call through SGUtil.getInstance().runOnMainThread. The same extraData object
 * is reused for every submit, so fields set earlier carry into later submissions unless they are
 * overwritten, and submitDataType and submitOpType replace only the type.
 */
package com.sg.calnovan;

import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8User;

/**
 * 数据统计
 */
public class UTracker {

    /** 创建角色 */
    public static final int OP_TYPE_CREATE_ROLE = 1;
    /** 进入游戏 */
    public static final int OP_TYPE_ENTER_GAME = 2;
    /** 等级提升 */
    public static final int OP_TYPE_LEVEL_UP = 3;
    /** 退出游戏 */
    public static final int OP_TYPE_EXIT_GAME = 4;
    /** 支付 */
    public static final int OP_TYPE_PAY = 4097;
    /** 支付成功 */
    public static final int OP_TYPE_PAY_SUCCESS = 4098;
    /** 支付失败 */
    public static final int OP_TYPE_PAY_FAILURE = 4099;
    /** 支付取消 */
    public static final int OP_TYPE_PAY_CANCEL = 4100;

    /** 选择服务器 */
	public static final int DATA_TYPE_SELECT_SERVER = 1;
	/** 创建角色  */
	public static final int DATA_TYPE_TYPE_CREATE_ROLE = 2;
	/** 角色进入游戏  */
	public static final int DATA_TYPE_TYPE_ENTER_GAME = 3;
	/** 等级提升  */
	public static final int DATA_TYPE_TYPE_LEVEL_UP = 4;
	/** 退出游戏  */
	public static final int DATA_TYPE_TYPE_EXIT_GAME = 5;
	/** 进入副本  */
	public static final int DATA_TYPE_TYPE_ENTER_COPY = 6;
	/** 退出副本  */
	public static final int DATA_TYPE_TYPE_EXIT_COPY = 7;
	/** Vip升级  */
	public static final int DATA_TYPE_TYPE_VIP_LEVELUP = 8;

	/** 要提交的游戏数据 */
    private UserExtraData extraData;

    /**
     * 构造游戏数据
     */
    public UTracker()
    {
        extraData = new UserExtraData();
    }

    /**
     * The value is stored as given. The DATA_TYPE_* constants 1 to 8 sit below 0x8000, so they
     * stay distinct from the values that setOpType writes.
     */
    public void setDataType(int dataType) {
    	extraData.setDataType(dataType);
    }

    /**
     * 设置操作类型，以最高位0x8000标记为操作类型
     * @param opType 操作类型
     */
    public void setOpType(int opType) {
        // Operation codes share the data-type slot, with bit 0x8000 set and only the low 15 bits
        // kept. OP_TYPE_PAY, 4097 (0x1001), becomes 0x9001, which is 36865, and 0x18001 is masked
        // to 0x8001. This writes the same field as setDataType, so whichever of the two runs last
        // decides the value.
        extraData.setDataType(0x8000 | (opType & 0x7fff));
    }

    /**
     * 设置角色id
     * @param id id
     */
    public void setRoleID(String id){
        extraData.setRoleID(id);
    }

    /**
     * 设置角色名称
     * @param name 角色名称
     */
    public void setRoleName(String name){
        extraData.setRoleName(name);
    }

    /**
     * 设置角色等级
     * @param level 等级
     */
    public void setRoleLevel(String level){
        extraData.setRoleLevel(level);
    }

    /**
     * 设置服务器id
     * @param id id
     */
    public void setServerID(int id){
        extraData.setServerID(id);
    }

    /**
     * 设置服务器名称
     * @param name 名称
     */
    public void setServerName(String name){
        extraData.setServerName(name);
    }

    /**
     * 设置用户游戏币数量
     * @param moneyNum 数量
     */
    public void setMoneyNum(int moneyNum) {
        extraData.setMoneyNum(moneyNum);
    }

    /**
     * 设置创建角色时间
     * @param time UNIX标准时间戳，单位秒
     */
    public void setRoleCreateTime(long time) {
        extraData.setRoleCreateTime(time);
    }

    /**
     * 设置创建角色为当前时间
     */
    public void setRoleCreateTimeNow() {
        // Epoch milliseconds are divided by 1000 and truncated to whole seconds, so 1699 ms
        // becomes 1.
        extraData.setRoleCreateTime(System.currentTimeMillis()/1000);
    }

    /**
     * 设置角色等级提升时间
     * @param time UNIX标准时间戳，单位秒
     */
    public void setRoleLevelUpTime(long time) {
        extraData.setRoleLevelUpTime(time);
    }

    /**
     * 设置角色等级提升时间为当前时间
     */
    public void setRoleLevelUpTimeNow() {
        extraData.setRoleLevelUpTime(System.currentTimeMillis()/1000);
    }

    /**
     * 提交游戏数据，在主线程执行
     * 正常登录游戏后在关键阶段调用
     */
    public void submit()
    {
        // The Runnable reads this tracker's extraData field only when it runs, not as a copy, so
        // setter calls made after submit but before the main thread runs it change what is sent.
        SGUtil.getInstance().runOnMainThread(new Runnable(){
            @Override
            public void run() {
                U8User.getInstance().submitExtraData(extraData);
            }
        });
    }

    /**
     * 提交类型数据
     * @param dataType 数据类型
     */
    public void submitDataType(int dataType) {
    	// The type must be set before submit so that the queued Runnable sees it. Any role or
    	// server fields set earlier on this tracker are sent along with it.
    	this.setDataType(dataType);
    	this.submit();
    }

    /**
     * 提交游戏操作
     * @param opType 操作类型
     */
    public void submitOpType(int opType) {
        this.setOpType(opType);
        this.submit();
    }
}
