/*
 * Connects an Android activity to the U8 SDK's user, pay, share and extension plugins and to a
 * pluggable game server, and drives three state machines. The user state covers init, channel
 * login, auth and game login or logout; the job state covers one game-server query at a time; the
 * pay state covers ordering, paying, confirming and delivering one purchase. Public request
 * methods check the current states and post a numbered message to one Handler, whose handlers
 * advance the state and start an SDK call or a GameServerTask. SDK callbacks and task results then
 * post the follow-up message that finishes the step. User messages act only while job and pay are
 * idle, job messages only when logged into the game with pay idle, and pay messages only when
 * logged in with job idle. onCreate must run first because it builds the handler, tracker, order
 * map and background log thread that everything else uses.
 */
package com.sg.calnovan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.u8.sdk.IExt;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.InitResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.SDKParams;
import com.u8.sdk.ShareParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.impl.SimpleDefaultUser;
import com.u8.sdk.plugin.U8Ext;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8Share;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.utils.U8HttpUtils;
import com.u8.sdk.verify.UToken;

import java.lang.reflect.Field;
import java.net.CookiePolicy;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SGAgent {
    /**
     * Operation codes passed as the opType argument of onStateChange; each value is also the index
     * of its name in opNames, so getOpName(OP_PAY) gives "pay".
     */
    public static final int OP_NONE = 0;
    public static final int OP_INIT = 1;
    public static final int OP_LOGIN = 2;
    public static final int OP_AUTH = 3;
    public static final int OP_LOGINGAME = 4;
    public static final int OP_LOGOUTGAME = 5;
    public static final int OP_LOGOUT = 6;
    public static final int OP_STARTGAME = 7;
    public static final int OP_STOPGAME = 8;
    public static final int OP_GETPRODUCTS = 9;
    public static final int OP_GETORDERINFOLIST = 10;
    public static final int OP_GETTREASURELIST = 11;
    public static final int OP_INCTREASURE = 12;
    public static final int OP_GETLOGVALUE = 13;
    public static final int OP_GETORDER = 14;
    public static final int OP_PAY = 15;
    public static final int OP_GETORDERSTATE = 16;
    public static final int OP_DLVORDER = 17;
    public static final int OP_GETPLAYERDETAILS = 18;
    public static final int OP_SHARESCREEN = 19;
    private static final String []opNames = { "none", "init", "channel login", "auth", "game server login", "game server logout", "channel logout", "start game", "stop game", "get products", "get order info list", "get treasure list", "inc treasure", "get log value", "get order", "pay", "get order state", "deliver order", "get player details", "share screen", "" };
    
    /**
     * 状态类型,登入状态,作业状态,购买状态.
     */
    public static final int STATE_TYPE_USR = 0;
    /**
     * Passed as the first argument of onStateChange; getStateName uses it to pick the usr, job or
     * pay name table, and any other value gets "error" there.
     */
    public static final int STATE_TYPE_JOB = 1;
    public static final int STATE_TYPE_PAY = 2;

    /*状态变更原因*/
    public static final int STATE_CHANGE_REASON_NONE = 0;
    /**
     * OP marks the start of an operation and the other three its outcome; NONE is the starting
     * value in each handler, and a handler that changes no state sends no report at all. Each
     * value indexes its name in stateChangeReasonNames.
     */
    public static final int STATE_CHANGE_REASON_OP = 1;
    public static final int STATE_CHANGE_REASON_OP_SUCCESS = 2;
    public static final int STATE_CHANGE_REASON_OP_FAILURE = 3;
    public static final int STATE_CHANGE_REASON_OP_CANCELED = 4;
    private static final String []stateChangeReasonNames = { "none", "op", "op success", "op failure", "op canceled", "" };
    
    /* 登入状态 */
    public static final int USRSTATE_IDLE = 0;
    /**
     * The normal path runs IDLE, INITIALIZING (onCreate), INITIALIZED (SDK init success),
     * LOGINING, AUTHING, AUTHED, LOGININGGAME and LOGINEDGAME, then for logout LOGOUTINGGAME,
     * LOGOUTEDGAME, LOGOUTING and back to INITIALIZED rather than LOGOUTED. LOGINED is only
     * reported, never stored, and a failure at any login step falls back to INITIALIZED.
     */
    public static final int USRSTATE_INITIALIZING = 1;
    public static final int USRSTATE_INITIALIZED = 2;
    public static final int USRSTATE_LOGINING = 3;
    public static final int USRSTATE_LOGINED = 4;
    public static final int USRSTATE_AUTHING = 5;
    public static final int USRSTATE_AUTHED = 6;
    public static final int USRSTATE_LOGININGGAME = 7;
    public static final int USRSTATE_LOGINEDGAME = 8;
    public static final int USRSTATE_LOGOUTINGGAME = 9;
    public static final int USRSTATE_LOGOUTEDGAME = 10;
    public static final int USRSTATE_LOGOUTING = 11;
    public static final int USRSTATE_LOGOUTED = 12;
    /**
     * Negative, so getStateName answers "error" instead of indexing usrStateNames; exit() finishes
     * the activity directly in this state.
     */
    public static final int USRSTATE_ERROR = -1;
    private static final String []usrStateNames = { "idle", "initializing", "initialized", "logining", "logined", "authenticating", "authenticated", "logining game", "logined game", "logouting game", "logouted game", "logouting", "logouted", "" };
    
    /* 作业状态 */
    public static final int JOBSTATE_IDLE = 0;
    /**
     * Each request moves the job state from IDLE to one of the "-ING" values, and every result
     * handler returns it straight to IDLE, so the handlers here never store the "-ED" values.
     */
    public static final int JOBSTATE_REQUESTINGSTARTGAME = 1;
    public static final int JOBSTATE_REQUESTEDSTARTGAME = 2;
    public static final int JOBSTATE_REQUESTINGSTOPGAME = 3;
    public static final int JOBSTATE_REQUESTEDSTOPGAME = 4;
    public static final int JOBSTATE_GETTINGPRODUCTS = 5;
    public static final int JOBSTATE_GOTPRODUCTS = 6;
    public static final int JOBSTATE_GETTINGORDERINFOLIST = 7;
    public static final int JOBSTATE_GOTORDERINFOLIST = 8;
    public static final int JOBSTATE_GETTINGTREASURELIST = 9;
    public static final int JOBSTATE_GOTTREASURELIST = 10;
    public static final int JOBSTATE_INCINGTREASURE = 11;
    public static final int JOBSTATE_INCEDTREASURE = 12;
    public static final int JOBSTATE_GETTINGLOGVALUE = 13;
    public static final int JOBSTATE_GOTLOGVALUE = 14;
    public static final int JOBSTATE_GETTINGPLAYERDETAILS = 15;
    public static final int JOBSTATE_GOTPLAYERDETAILS = 16;
    public static final int JOBSTATE_SHARINGSCREEN = 17;
    public static final int JOBSTATE_SHAREDSCREEN = 18;
    public static final int JOBSTATE_ERROR = -1;
    private static final String []jobStateNames = { "idle", "starting game", "started game", "stopping game", "stopped game", "getting products", "got products", "getting order list", "got order list", "getting treasure list", "got treasure list", "increasing treasure count", "increased treasure count", "getting log value", "got log value", "getting player details", "got player details", "sharing screen", "shared screen", "" };

    /* 购买状态 */
    public static final int PAYSTATE_IDLE = 0;
    /**
     * The pay path runs IDLE, GETTINGORDER, GOTORDER, PAYING, PAID, GETTINGORDERSTATE, then
     * ORDERSUCCEEDED and DLVINGORDER before IDLE. An unsettled order state loops from
     * GETTINGORDERSTATE back to PAID for another timed check. Failure, cancellation or running out
     * of checks returns to IDLE.
     */
    public static final int PAYSTATE_GETTINGORDER = 1;
    public static final int PAYSTATE_GOTORDER = 2;
    public static final int PAYSTATE_PAYING = 3;
    public static final int PAYSTATE_PAID = 4;
    public static final int PAYSTATE_GETTINGORDERSTATE = 5;
    public static final int PAYSTATE_ORDERSUCCEEDED = 6;
    public static final int PAYSTATE_DLVINGORDER = 7;
    public static final int PAYSTATE_ERROR = -1;
    
    /**
     * Indexes 0 to 7 match the PAYSTATE values; PAYSTATE_ERROR is negative and maps to "error" in
     * getStateName.
     */
    private static final String []payStateNames = { "idle", "getting order", "got order", "paying", "paid", "getting order state", "order succeeded", "delivering order", "" };

    /* 扩展方法调用结果 */
    public static final int EXT_RET_OK = 0;
    public static final int EXT_RET_ERROR = 1;
    public static final int EXT_RET_CANCELLED = 2;

    /* 扩展方法属性 */
    public static final int EXT_PROP_VOID = 1;
    public static final int EXT_PROP_ASYNC = 2;
    public static final int EXT_PROP_ARGS = 4;
    public static final int EXT_PROP_NONLOGIN = 8;
    public static final int EXT_PROP_LOGIN = 16;

    /* 状态机 */
    private boolean repackaged = false;
    /* 日志开关, onCreate() 中通过反射查找名为 "g" 的字段来决定是否开启 */
    private boolean g;
    /**
     * Current state of the user, job and pay machines. MainHandler and the SDK listener change
     * them, getOrderState sets payState itself, and every public request method reads them as
     * preconditions before posting a message.
     */
    private int usrState;
    private int jobState;
    private int payState;
    /**
     * Set by a successful start-game result and cleared by a successful stop-game result. It lets
     * both requests report success without calling the game server when the game is already in the
     * requested state.
     */
    private boolean gameStarted;
    /**
     * Defaults to "demochannel" and is replaced in onCreate by the "SDKChannel" string from the
     * application's manifest meta-data when one is present.
     */
    private String subChannelName;
    /**
     * Filled by onLoginResult and later copied into the session. When SDK auth succeeds, both go
     * into the USession built from the token. When SDK auth is off and the build is repackaged,
     * the login extension goes into the local session.
     */
    private String loginExtension;
    private String recoverToken;
    
    /**
     * Set on successful auth, either from the UToken or as a bare local USession when SDK auth is
     * off, and read by getSession and getLoginExtensionMap; logout does not clear it.
     */
    private USession session;
    private UAccount account;
    private String playerDetails;
    /**
     * Products from the last successful list request, the filter that produced them and whether
     * they are to be sorted. A repeat request with the same non-null filter reuses this list
     * without calling the game server. productIndex is the cursor for pulling one product at a
     * time through wantProduct.
     */
    private String productFilter;
    private boolean sortProducts;
    private List<UProduct> products;
    private int productIndex;
    /**
     * Maps order IDs to orders, both those created here and those learned from order info lists. A
     * new order whose ID is already present is failed, and getOrderState and getProductByOrderID
     * look orders up here.
     */
    private HashMap<String,UOrder> orderMap;
    /**
     * The one order the pay machine is working on. It is set when a ticket is accepted or when
     * getOrderState resumes an order, and every later pay step uses it.
     */
    private UOrder currentOrder;
    private String orderInfoFilter;
    private List<UOrder> orderInfoList;
    private int orderInfoIndex;
    /**
     * Results copied from the finished GameServerTaskData in onTaskResult, so the job and user
     * handlers can read them when the matching result message arrives.
     */
    private String []treasureList;
    private String treasureName;
    private int treasureCount;
    private String logKey;
    private int logValue;
    private String logMessage;
    private String logoutResult;

    /**
     * Seconds to wait before each order-state check after a channel payment succeeds. Round 0
     * waits 1 s and round 4 waits 4 s; the default ten rounds span 30 s in total before the order
     * is left as "accepted".
     */
    private int[] orderStateCheckIntervals = {1, 1, 2, 2, 4, 4, 4, 4, 4, 4};
    /**
     * Index of the next interval to use. scheduleOrderStateCheck(0) resets it when a payment
     * succeeds, and every scheduled check advances it by one.
     */
    private int orderStateCheckRound;
    
    /**
     * Receives enter-game, exit-game and payment events, each with the money amount set just
     * before the submit.
     */
    private UTracker tracker;

    /**
     * Both are built in onCreate. The SDK listener is registered with SGUtil before SDK init, and
     * the method callback passes asynchronous extension-method results to
     * client.onExtMethodNotification.
     */
    private IU8SDKListener sdkListener;
    private IExt.MethodCallback extMethodCallback;
    
    /**
     * Turns U8 SDK callbacks into handler messages. Apart from the init result it never moves the
     * login or pay state itself, leaving each result code to the handler that owns the matching
     * state.
     */
    private class U8SDKListenerImpl implements IU8SDKListener {
        /* IU8SDKListener */
    
        public void onFuncRequest(final String fname, final String key, final String value) {
            // Hands the request to the client through SGUtil.runOnMainThread; the client answers
            // through notifyFuncRequestResult with the same name and key.
            SGUtil.getInstance().runOnMainThread(new Runnable() {
                public void run() {
                    client.onFuncRequest(fname, key, value);
                }
            });
        }

        public void onResult(final int code, String message) {
            final String rmessage = message;
            SGUtil.getInstance().runOnMainThread(new Runnable() {
                public void run() {
                    String message = rmessage;
                    String trmsg = message;
                    
                    // trmsg is the message with a trailing newline added when missing, used as log
                    // detail; it stays null for a null message. message itself is left unchanged
                    // for the share cases below.
                    if (message != null) {
                        if (!message.endsWith("\n"))
                            trmsg = message + '\n';
                        else
                            trmsg = message;
                    }
                 
                    // Snapshot of the user state before handling the code. Only the two init codes
                    // change it, and the comparison after the switch reports that change once.
                    int changeReason = STATE_CHANGE_REASON_NONE;
                    int usrState = SGAgent.this.usrState;
                    int opType = OP_NONE;
                    String stateChangeMsg = null;
                    
                    switch (code) {
                    // Code 1 is handled as SDK init success: moving from INITIALIZING to
                    // INITIALIZED lets login() start accepting requests.
                    case 1:
                        logWithDetail("U8 Initialization succeeded.\n", trmsg);
                        logToClient("Please login.\n");
                        opType = OP_INIT;
                        SGAgent.this.usrState = USRSTATE_INITIALIZED;
                        changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        break;
                    
                    // Init failure drops back to IDLE, where login() is refused because it needs
                    // INITIALIZED.
                    case 2:
                        logWithDetail("U8 Initialization failed.\n", trmsg);
                        opType = OP_INIT;
                        SGAgent.this.usrState = USRSTATE_IDLE;
                        changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        break;
                    
                    case 4:
                        logWithDetail("Channel login succeeded.\n", trmsg);
                        break;
                        
                    // Codes 5 and 7 both count as channel login failure, and the timeout code 6 is
                    // handled the same way. Arg 0 makes the 1001 handler return the user state to
                    // INITIALIZED with a failure reason.
                    case 5:
                    case 7:
                        logWithDetail("Channel login failed.\n", trmsg);
                        sendMessageWithArg(1001, 0);
                        break;

                    case 6:
                        logWithDetail("Channel login timeout.\n", trmsg);
                        sendMessageWithArg(1001, 0);
                        break;
                    
                    case 8:
                        logWithDetail("Channel logout succeeded.\n", trmsg);
                        // Any logout result still queued is removed first, so the handler sees
                        // this success rather than an earlier or duplicate one. onLogout does the
                        // same; whichever runs first moves the state to INITIALIZED, and any later
                        // one finds it no longer LOGOUTING.
                        mainHandler.removeMessages(1009);
                        sendMessageWithArg(1009, 1);
                        break;
                        
                    case 9:
                        logWithDetail("Channel logout failed.\n", trmsg);
                        sendMessageWithArg(1009, 0);
                        break;

                    // Every pay result goes to message 3003. arg1 is 1 for success, 0 for failure,
                    // -1 for cancel and -2 for the "paying" code 35; only the PAYING pay state
                    // acts on them.
                    case 10:
                        logWithDetail("Pay succeeded.\n", trmsg);
                        sendMessageWithArg(3003, 1);
                        break;

                    case 11:
                        logWithDetail("Pay failed.\n", trmsg);
                        sendMessageWithArg(3003, 0);
                        break;

                    case 23:
                        logWithDetail("Share succeeded.\n", trmsg);
                        if (message == null)
                            message = "";
                        else if (trmsg.startsWith("file://"))
                            message = message.substring(7);
                        sendMessageWithObjArg(2017, message, 1);
                        break;
                        
                    case 24:
                        logWithDetail("Share failed.\n", trmsg);
                        if (message == null)
                            message = "";
                        else if (trmsg.startsWith("file://"))
                            message = message.substring(7);
                        sendMessageWithObjArg(2017, message, 0);
                        break;
                        
                    case 30:
                        logWithDetail("Push enabled.\n", trmsg);
                        break;
                        
                    case 33:
                        logWithDetail("Pay cancelled.\n", trmsg);
                        sendMessageWithArg(3003, -1);
                        break;
                        
                    case 35:
                        logToClient("Paying.\n");
                        sendMessageWithArg(3003, -2);
                        break;

                    case 36:
                        logWithDetail("Channel login cancelled.\n", trmsg);
                        sendMessageWithArg(1001, -1);
                        break;

                    default:
                        break;
                    }

                    // Reports the init transition with the snapshot as the old state and OP_INIT
                    // as the operation.
                    if (SGAgent.this.usrState != usrState) {
                        client.onStateChange(STATE_TYPE_USR, usrState, SGAgent.this.usrState, changeReason, opType, stateChangeMsg);
                    }
                }
            });
        }

        /**
         * The login extension and recover token are stored before login success is posted, so the
         * 1001 handler and onAuthResult can copy them into the session.
         */
        public void onLoginResult(final String loginExt, final String recover) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    loginExtension = loginExt;
                    recoverToken = recover;
                    logToClient("Logined channel: " + loginExt + '\n');
                    sendMessageWithArg(1001, 1);
                }
            });
        }

        /**
         * On success the session is built from the token plus the saved login extension and
         * recover token before 1003 is posted, so it is complete when the game-server login
         * starts.
         */
        public void onAuthResult(final UToken token) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (token.isSuc()) {
                        session = toSession(token);
                        session.setLoginExtension(loginExtension);
                        session.setRecoverToken(recoverToken);
                        logToClient("Channel auth succeeded.\n");
                        sendMessageWithArg(1003, 1);
                    }
                    else {
                        logToClient("Channel auth failed.\n");
                        sendMessageWithArg(1003, 0);
                    }
                }
            });
        }

        /**
         * Account switches are only logged; no state moves, so the agent keeps its current login
         * state and session.
         */
        public void onSwitchAccount() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    logToClient("Channel account switching succeeded.\n");
                }
            });
        }

        public void onSwitchAccount(String ext) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    logToClient("Channel account switching succeeded and logined.\n");
                }
            });
        }

        /**
         * A channel-side logout reports the same success as result code 8 and clears any queued
         * logout result in the same way.
         */
        public void onLogout() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    logToClient("Logouted channel.\n");
                    mainHandler.removeMessages(1009);
                    sendMessageWithArg(1009, 1);
                }
            });
        }
        
        /**
         * 初始化成功或失败的信息通过 onResult() 函数取得, 此处不做处理.
         */
         
        public void onInitResult(InitResult initResult) {
        }
    
        /**
         * A second success signal for the same payment. Once the first 3003 has moved the pay
         * state off PAYING, the handler ignores later ones, so only one is acted on.
         */
        public void onPayResult(final PayResult payResult) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    logToClient("Paid. " + payResult.getProductID() + '\n');
                    sendMessageWithArg(3003, 1);
                }
            });
        }
        
        /**
         * Runs directly on the SDK's calling thread, unlike the other callbacks, which repost
         * their work through a Runnable.
         */
        public void onExitCancelled() {
            client.onExitCancelled();
        }
    }

    /* 客户程序 (或称应用程序) 界面类应该实现本接口 */
    public interface SGClient {
        /* 提供了一些输出函数 */
        void onLog(String s);
        /**
         * The second form takes a headline and a detail; both forms are reached only through
         * logToClient and logWithDetail, which stay silent unless g is set.
         */
        void onLog(String s, String ps);
        void onPlayerDetails(String details);
        /**
         * Returning true makes the agent push every product through onProductFound, followed by
         * onProductEnd. Returning false leaves the list for the client to pull one product at a
         * time with wantProduct.
         */
        boolean onProductBegin(int n);
        void onProductFound(UProduct product);
        void onProductEnd();
        /**
         * Called at each purchase step with the order's current state name, such as "ordering",
         * "paying", "accepted" or "delivered". oid is null while the order has no ticket, and
         * result carries the delivery result only for "delivered".
         */
        void onOrderStateChange(String product_id, int buy_num, String oid, String state, String result);
        /**
         * Makes the same push-or-pull choice as onProductBegin, for order info lists fetched by
         * getOrderInfoList.
         */
        boolean onOrderInfoBegin(int n);
        void onOrderInfoFound(UOrder oinfo);
        void onOrderInfoEnd();
        void onTreasureListFound(String []treasureList);
        void onTreasureChange(String treasureName, int count);
        void onLogValue(String key, int value, String msg);
        /**
         * ostate and nstate are constants of the given state type, reason is a STATE_CHANGE_REASON
         * value and opType an OP_ code; opDetail is set only by screen sharing.
         */
        void onStateChange(int stateType, int ostate, int nstate, int reason, int opType, String opDetail);
        void onExtMethodNotification(String method, int type, String s);
        /**
         * A request relayed from the SDK; the answer goes back through notifyFuncRequestResult.
         */
        void onFuncRequest(String fname, String key, String value);
        void onExitCancelled();
    }
    
    /*
     * 将 U8 SDK 的 UToken 转换为本项目使用的 USession.
     */
    private USession toSession(UToken token) {
        // Copies the token's success flag, user IDs, names, token and extension; the caller adds
        // the login extension and recover token.
        USession session = new USession();
        
        session.setSuc(token.isSuc());
        session.setUserID(token.getUserID());
        session.setSdkUserID(token.getSdkUserID());
        session.setUsername(token.getUsername());
        session.setSdkUsername(token.getSdkUsername());
        session.setToken(token.getToken());
        session.setExtension(token.getExtension());
        return session;
    }
    
    /**
     * Carries the chosen product and treasure name from buyProduct to the 3000 handler as the
     * message object.
     */
    private class UPurchase {
        UProduct product;
        String treasure;
    }
    
    private Activity activity;
    private SGClient client;
    
    /**
     * Prefixes of runExtMethod results. "!" means the call was rejected before running (o: needs
     * the non-login state, i: needs game login, e: empty line, b: unknown method, c: async without
     * a cookie). "*" marks a synchronous result, and "@" an async call whose value comes later
     * through the callback. The second letter v, n or s tells whether the value part is void, null
     * or a string.
     */
    public final static String EXTMETHOD_RET_PREFIX_NONLOGIN = "!o";
    public final static String EXTMETHOD_RET_PREFIX_LOGIN = "!i";
    public final static String EXTMETHOD_RET_PREFIX_EMPTY_CMDLINE = "!e";
    public final static String EXTMETHOD_RET_PREFIX_BAD_CMD = "!b";
    public final static String EXTMETHOD_RET_PREFIX_NO_COOKIE = "!c";
    public final static String EXTMETHOD_RET_PREFIX_VOID = "*v";
    public final static String EXTMETHOD_RET_PREFIX_VOID_ASYNC = "@v";
    public final static String EXTMETHOD_RET_PREFIX_NULL = "*n";
    public final static String EXTMETHOD_RET_PREFIX_NULL_ASYNC = "@n";
    public final static String EXTMETHOD_RET_PREFIX_STRING = "*s";
    public final static String EXTMETHOD_RET_PREFIX_STRING_ASYNC = "@s";
    
    public int getUsrState() {
        return usrState;
    }
    
    public int getPayState() {
        return payState;
    }

    public int getJobState() {
        return jobState;
    }

    /*
     * 在登出前确定可否调用本函数, 可以用于确定某些界面是否可见, 以免用户误操作.
     */
    public boolean isLogoutSupported() {
        // Asks the U8 user plugin whether "logout" is supported; when it is not, the 1008 handler
        // reports channel logout success at once.
        return U8User.getInstance().isSupport("logout");
    }

    /**
     * Copies the caller's array, so later edits to it have no effect. A null array becomes empty,
     * which makes every check schedule fail, so a paid order goes straight to "accepted" and the
     * pay state returns to IDLE.
     */
    public void setOrderStateCheckingIntervals(int[] intervals) {
        if (intervals == null)
            orderStateCheckIntervals = new int[0];
        else {
            orderStateCheckIntervals = new int[intervals.length];
            for (int i = 0; i < intervals.length; i++)
                orderStateCheckIntervals[i] = intervals[i];
        }
    }
    
    /**
     * Returns "unknown" for any code outside opNames, such as a negative one.
     */
    public String getOpName(int opType) {
        if (opType < 0 || opType >= opNames.length)
            return "unknown";
        else
            return opNames[opType];
    }

    public String getStateTypeName(int stateType) {
        switch (stateType) {
        case STATE_TYPE_USR:
            return "usr";

        case STATE_TYPE_JOB:
            return "job";

        case STATE_TYPE_PAY:
            return "pay";
            
        default:
            return "unknown";
        }
    }

    /**
     * Picks the name table by state type and indexes it by state: (STATE_TYPE_PAY, 3) gives
     * "paying". An unknown type, or a negative state such as an ERROR constant, gives "error".
     */
    public String getStateName(int stateType, int state) {
        String []stateNames = null;
        
        switch (stateType) {
        case STATE_TYPE_USR:
            stateNames = usrStateNames;
            break;

        case STATE_TYPE_JOB:
            stateNames = jobStateNames;
            break;

        case STATE_TYPE_PAY:
            stateNames = payStateNames;
            break;
        }
        
        if (stateNames == null || state < 0 || state >= stateNames.length)
            return "error";
        else
            return stateNames[state];
    }

    /**
     * Uses the same bounds rule as getOpName, over the reason names.
     */
    public String getStateChangeReasonName(int reason) {
        if (reason < 0 || reason >= stateChangeReasonNames.length)
            return "unknown";
        else
            return stateChangeReasonNames[reason];
    }

    /**
     * A negative value means the extension has no such method, which runExtMethod reports as a bad
     * command.
     */
    private int getMethodProps(String methodName) {
        return U8Ext.getInstance().getMethodProps(methodName);
    }
    
    private String[] getAllMethodNames() {
        String []methodNames = U8Ext.getInstance().getAllMethods();
        
        // Entries look like "name=props". Because '=' sorts after the digits, "get=1" would land
        // after "get2=1". Swapping it for '!', which sorts below digits, letters and '_', puts
        // every name before the longer names it prefixes; the swap is undone after sorting.
        for (int i = 0; i < methodNames.length; i++)
            methodNames[i] = methodNames[i].replace('=', '!');
        Arrays.sort(methodNames, 0, methodNames.length);
        for (int i = 0; i < methodNames.length; i++)
            methodNames[i] = methodNames[i].replace('!', '=');
        
        return methodNames;
    }

    /**
     * The four call helpers choose the U8Ext overload by whether a cookie and arguments are
     * present. The cookie forms also pass extMethodCallback, so an async result reaches
     * client.onExtMethodNotification tagged with the method name.
     */
    private String callMethodNoArgs(String methodName) {
        return U8Ext.getInstance().callMethod(methodName);
    }

    private String callMethodWithArgs(String methodName, String ...args) {
        return U8Ext.getInstance().callMethod(methodName, args);
    }

    private String callMethodWithCookie(String methodName, String cookie) {
        return U8Ext.getInstance().callMethod(methodName, extMethodCallback, cookie);
    }

    private String callMethodWithCookieArgs(String methodName, String cookie, String ...args) {
        return U8Ext.getInstance().callMethod(methodName, extMethodCallback, cookie, args);
    }

    /**
     * Removes command-line quoting in place. A backslash is dropped and keeps the next character
     * literally, an unescaped double quote is dropped, and a lone trailing backslash disappears,
     * so a\"b gives a"b and a quoted "a b" gives a b. The write index j never passes the read
     * index i, so the same array safely holds the result.
     */
    private String unescapeString(String s) {
        char []sa = s.toCharArray();
        int j = 0;
        int n = sa.length;
    
        for (int i = 0; i < n; i++) {
            if (sa[i] == '\\') {
                if (i < n - 1)
                    sa[j++] = sa[++i];
            }
            else if (sa[i] != '\"')
                sa[j++] = sa[i];
        }
        return String.valueOf(sa, 0, j);
    }

    /**
     * Renders a method as a Java-like signature followed by "=props". VOID gives a void return and
     * otherwise String; ASYNC adds a cookie parameter and ARGS a varargs one. So "send=6" with
     * props -1 gives "String send(String cookie, String ... args)=6".
     */
    private String describeMethod(String signature, int props) {
        String methodName;
        
        /* 属性数值为负时, 从形如 "methodName=12" 的签名中取出属性数值 */
        if (props < 0) {
            int i = signature.indexOf('=');
            props = Integer.parseInt(signature.substring(i + 1));
            methodName = signature.substring(0, i);
        }
        else
            methodName = signature;
        StringBuilder sb = new StringBuilder();
    
        if ((props & EXT_PROP_VOID) != 0)
            sb.append("void");
        else
            sb.append("String");
        sb.append(' ');
        sb.append(methodName);
        sb.append('(');
        boolean needsComma = false;
        if ((props & EXT_PROP_ASYNC) != 0) {
            sb.append("String cookie");
            needsComma = true;
        }
        if ((props & EXT_PROP_ARGS) != 0) {
            if (needsComma)
                sb.append(", ");
            sb.append("String ... args");
        }
        sb.append(')');
        sb.append('=');
        sb.append(props);
        return sb.toString();
    }
    
    /**
     * Runs one U8 extension method from a command line and returns a prefixed result. A line
     * starting with "?" lists or describes methods. Otherwise the first token names the method and
     * the rest become string arguments, after the method's property bits are checked against the
     * login state and the cookie. The cookie is kept only for ASYNC methods.
     */
    public String runExtMethod(String cookie, String cmdline) {
        Matcher matcher;
    
        // "?" alone lists every method, one signature per line, while "?name" describes that
        // method only; both answers start with the "*s" prefix.
        if ((matcher = SGRegUtil.regMatch("^\\s*\\?(\\w*)", cmdline)) != null) {
            StringBuilder sb = new StringBuilder();
            int i;
            int n;
            
            sb.append(EXTMETHOD_RET_PREFIX_STRING);
            if (matcher.group(1).equals("")) {
                String []methodNames = getAllMethodNames();
    
                for (i = 0, n = methodNames.length; i < n; i++) {
                    sb.append(describeMethod(methodNames[i], -1));
                    sb.append('\n');
                }
            }
            else {
                String methodName = matcher.group(1);
                int props = getMethodProps(matcher.group(1));
                // An unknown name leaves the answer as just the prefix, with no description.
                if (props >= 0)
                    sb.append(describeMethod(methodName, props));
            }
            return sb.toString();
        }
        List<String> parts = new ArrayList<String>();
        String s = cmdline;
        // A token is a run of double-quoted strings (backslash escapes allowed inside) and
        // unquoted non-space characters with no space between them, so a"b c"d is one token. Group
        // 1 is the token and group 4 the rest of the line still to scan.
        Pattern pattern = Pattern.compile("^\\s*((\\\"(\\\\.|[^\\\"])*\\\"|[^\\s\\\"]+)+)(.*)");
        Matcher m;
        
        // Stops when the rest is empty or only whitespace, since the pattern then finds no token.
        while (s.length() > 0) {
            m = pattern.matcher(s);
            if (m.find()) {
                parts.add(unescapeString(m.group(1)));
                s = m.group(4);
            }
            else
                break;
        }
        int n = parts.size();
        
        if (n <= 0)
            return EXTMETHOD_RET_PREFIX_EMPTY_CMDLINE;
        String methodName = parts.get(0);
        // The method's property bits decide every check below and the shape of the returned
        // prefix.
        int props = getMethodProps(methodName);
        if (props < 0)
            return EXTMETHOD_RET_PREFIX_BAD_CMD;
        // LOGIN methods need a finished game login; NONLOGIN methods need the user initialized but
        // not logged in. In any other state the matching rejection prefix is returned without
        // calling.
        if (((props & EXT_PROP_LOGIN) != 0) && usrState != USRSTATE_LOGINEDGAME)
            return EXTMETHOD_RET_PREFIX_LOGIN;
        if (((props & EXT_PROP_NONLOGIN) != 0) && usrState != USRSTATE_INITIALIZED)
            return EXTMETHOD_RET_PREFIX_NONLOGIN;
        // Async methods need a cookie to tag their later callback. Any other method has its cookie
        // dropped, which also selects the "*" prefixes below.
        if ((props & EXT_PROP_ASYNC) != 0) {
            if (cookie == null)
                return EXTMETHOD_RET_PREFIX_NO_COOKIE;
        }
        else {
            cookie = null;
        }
        String []args = null;
        // After the method name, n counts the argument tokens; with none, args stays null and the
        // no-argument overload is used.
        if (--n > 0) {
            args = new String[n];
            for (int i = 0; i < args.length; i++)
                args[i] = parts.get(i+1);
        }
        String result;
        
        if (cookie == null) {
            if (args == null)
                result = callMethodNoArgs(methodName);
            else
                result = callMethodWithArgs(methodName, args);
        }
        else {
            if (args == null)
                result = callMethodWithCookie(methodName, cookie);
            else
                result = callMethodWithCookieArgs(methodName, cookie, args);
        }
        String prefix;
        // A void method's return value is discarded and the answer is just its prefix; a null
        // return also gets an empty value part, under its own "n" prefix.
        if ((props & EXT_PROP_VOID) != 0) {
            prefix = EXTMETHOD_RET_PREFIX_VOID;
            if (cookie != null)
                prefix = EXTMETHOD_RET_PREFIX_VOID_ASYNC;
            result = "";
        }
        else {
            if (result == null) {
                prefix = EXTMETHOD_RET_PREFIX_NULL;
                if (cookie != null)
                    prefix = EXTMETHOD_RET_PREFIX_NULL_ASYNC;
                result = "";
            }
            else {
                prefix = EXTMETHOD_RET_PREFIX_STRING;
                if (cookie != null)
                    prefix = EXTMETHOD_RET_PREFIX_STRING_ASYNC;
            }
        }
        return prefix + result;
    }
    
    /**
     * Passes the client's answer to a request from onFuncRequest back to the U8 user plugin.
     */
    public void notifyFuncRequestResult(String fname, String key, String result) {
        U8User.getInstance().notifyFuncRequestResult(fname, key, result);
    }

    static private final SecureRandom random = new SecureRandom();

    /**
     * A queued background job. Type 76 sends a log entry to the game server using the argument
     * layout built by log(); type 0 stops the worker thread.
     */
    private class BgJob {
        int type;
        String []args;
    }

    /**
     * Shared by callers and the worker thread. Every access is synchronized on the list itself,
     * which is also the wait/notify monitor.
     */
    private List<BgJob> bgJobs;
    
    /**
     * Starts one worker thread that takes jobs from the head of the queue in order, waits on the
     * queue while it is empty and exits when it takes a type-0 job. Each job runs outside the
     * lock, so callers can keep enqueueing while a log call is in progress.
     */
    private void startBgJobThread() {
        bgJobs = new LinkedList<BgJob>();
        
        new Thread(new Runnable() {
            public void run() {
                BgJob job;
                
                for ( ; ; ) {
                    job = null;
                    synchronized (bgJobs) {
                        if (bgJobs.size() > 0) {
                            job = bgJobs.get(0);
                            bgJobs.remove(0);
                        }
                        else {
                            // wait releases the lock until enqueueBgJob calls notify. The loop
                            // then rechecks the queue, so a spurious wake-up just waits again.
                            try {bgJobs.wait();} catch (InterruptedException e) {}
                        }
                    }
                    if (job != null) {
                        if (job.type == 0)
                            break;
                        
                        switch (job.type) {
                        case 76:
                            // The arguments are the level as a one-character string, the key, the
                            // value in decimal, the message and a flag held as "true" or "false";
                            // log() always passes "false".
                            gameServer.log(job.args[0].charAt(0), job.args[1], Integer.parseInt(job.args[2]), job.args[3], job.args[4].equals("true"));
                            break;
                        }
                        job = null;
                    }
                }
            }
        }).start();
    }
    
    /**
     * Adds a job to the queue, refusing it and returning false once 4096 jobs are pending. A
     * type-0 stop job clears the queue first, so pending log jobs are discarded and the worker
     * stops next. notify is sent only when the queue goes from empty to one job, because the
     * worker only waits after finding it empty.
     */
    private boolean enqueueBgJob(int jobType, String []args) {
        boolean result = false;
        BgJob job = new BgJob();

        job.type = jobType;
        job.args = args;
        synchronized (bgJobs) {
            if (jobType == 0)
                bgJobs.clear();
            if (bgJobs.size() < 4096) {
                result = bgJobs.add(job);
                if (result && bgJobs.size() == 1)
                    bgJobs.notify();
            }
        }
        return result;
    }
    
    /**
     * Stops the worker by enqueueing the type-0 job, which drops any log jobs still queued.
     */
    private void flushLog() {
        enqueueBgJob(0, null);
    }

    /**
     * Must be called once, before any other method, on a thread with a Looper (normally the
     * activity's main thread), because MainHandler binds to the Looper of the thread that creates
     * it. It reads the channel meta-data, registers the SDK listener, initializes the SDK, detects
     * repackaging, installs SGHttp as U8's HTTP client and starts the log thread. The game server
     * stays unset until setGameServer or setServerSuite.
     */
    public void onCreate(Activity a, SGClient c) {
        try {
            g = false;
            // getDeclaredField returns the field or throws, so g becomes true exactly when this
            // class declares a field named "g" and stays false when the lookup throws.
            if (SGAgent.class.getDeclaredField("g") != null)
                g = true;
        }
        catch (NoSuchFieldException e) {
        }

        activity = a;
        client = c;
        
        tracker = new UTracker();
        mainHandler = new MainHandler();
        orderMap = new HashMap<String,UOrder>();

        usrState = USRSTATE_IDLE;
        jobState = JOBSTATE_IDLE;
        payState = PAYSTATE_IDLE;
        gameStarted = false;
        
        // Used when the manifest has no "SDKChannel" meta-data string; any failure while reading
        // it is printed and this value kept.
        subChannelName = "demochannel";
        try {
            ApplicationInfo ai = a.getPackageManager().getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                String v = ai.metaData.getString("SDKChannel");
                if (v != null) subChannelName = v;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    
        // The IDLE to INITIALIZING change is reported before SDK init starts, so the init result
        // from onResult arrives as a separate change from INITIALIZING to INITIALIZED or IDLE.
        usrState = USRSTATE_INITIALIZING;
        c.onStateChange(STATE_TYPE_USR, USRSTATE_IDLE, USRSTATE_INITIALIZING, STATE_CHANGE_REASON_OP, OP_INIT, null);

        orderStateCheckRound = 0;

        sdkListener = new U8SDKListenerImpl();
        
        extMethodCallback = new IExt.MethodCallback() {
            public void callback(String methodName, int rtype, String stuff) {
                if (client != null)
                    client.onExtMethodNotification(methodName, rtype, stuff);
            }
        };

        // The listener must be in place before init, since init results arrive through it.
        SGUtil.getInstance().setSDKListener(sdkListener);

        SGUtil.getInstance().init(a);
    
        // Runs after SDK init and reads, through reflection, the user plugin that U8User holds.
        repackaged = checkRepackaged();
        
        gameServer = null;
        gameServerParams = null;

        // Snapshot of the channel configuration map that getChannelConfigs returns.
        channelConfigs = SGUtil.getInstance().getSDKParams().getChannelConfigs();

        SGUtil.getInstance().onCreate();

        // U8's HTTP requests go through SGHttp, which accepts all cookies; its background request
        // queue is shut down again in onDestroy.
        U8HttpUtils.setHttpClient(SGHttp.getInstance());
        SGHttp.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        SGHttp.startupBgReqQueue();
        // The visual logger turns SDK log lines into base message 0, so they reach the client on
        // the handler's thread.
        SGUtil.getInstance().setVisualLogger(visualLogger);
        
        startBgJobThread();
    }

    /**
     * Both forms post message 0; the two-part form joins the strings and treats a null second part
     * as empty.
     */
    private SGUtil.IVisualLogger visualLogger = new SGUtil.IVisualLogger() {
        public void appendVisualLog(String s) {
            sendMessageWithObj(0, s);
        }
        
        public void appendVisualLog(String s1, String s2) {
            sendMessageWithObj(0, s1 + (s2 != null ? s2 : ""));
        }
    };

    /**
     * Each lifecycle method forwards the matching activity event to SGUtil unchanged.
     */
    public void onStart() {
        SGUtil.getInstance().onStart();
    }

    public void onRestart() {
        SGUtil.getInstance().onRestart();
    }

    public void onResume() {
        SGUtil.getInstance().onResume();
    }

    public void onPause() {
        SGUtil.getInstance().onPause();
    }

    public void onStop() {
        SGUtil.getInstance().onStop();
    }

    /**
     * Stops the log worker, dropping queued entries, and shuts down the HTTP request queue. It
     * records an exit-game event if the user is still logged into the game, and detaches the
     * visual logger before SGUtil is destroyed.
     */
    public void onDestroy() {
        flushLog();
        
        SGHttp.shutdownBgReqQueue();
        
        if (usrState == USRSTATE_LOGINEDGAME) {
            tracker.setMoneyNum(0);
            tracker.submitOpType(UTracker.OP_TYPE_EXIT_GAME);
        }

        SGUtil.getInstance().setVisualLogger(null);
        SGUtil.getInstance().onDestroy();
    }

    public void onNewIntent(Intent intent) {SGUtil.getInstance().onNewIntent(intent);}
    /**
     * Always returns false, so the agent handles no key events.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {return false;}

    public void onBackPressed() {
        SGUtil.getInstance().onBackPressed();
    }
    
    /**
     * Acts only when nothing is in progress: the user state is IDLE, INITIALIZED, logged into the
     * game or ERROR, and the job and pay states are idle; otherwise it does nothing. A repackaged
     * build whose user plugin supports "exit" hands exiting to that plugin, and every other case
     * finishes the activity at once.
     */
    public void exit() {
        if ((usrState == USRSTATE_IDLE || usrState == USRSTATE_INITIALIZED || usrState == USRSTATE_LOGINEDGAME || usrState == USRSTATE_ERROR) && jobState == JOBSTATE_IDLE && payState == PAYSTATE_IDLE) {
            if (usrState == USRSTATE_ERROR)
                activity.finish();
            else {
                if (repackaged && U8User.getInstance().isSupport("exit"))
                    U8User.getInstance().exit();
                else
                    activity.finish();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SGUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String []permissions, int[] grantResults) {
        SGUtil.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs one game-server call as an AsyncTask. onPreExecute logs on the UI thread and, for type
     * 1, initializes the server; runTask calls the server in the background and returns 1 or 0.
     * onTaskResult, back on the UI thread, copies the outputs into agent fields and posts the
     * result message. Types: 1 login, 2 products, 3 order, 4 order state, 5 deliver, 6 order list,
     * 7 treasure list, 8 treasure change, 9 log value, 10 logout, 11 start, 12 stop, 13 player
     * details.
     */
    private class GameServerTask extends AsyncTask<Void,Void,Integer> {
        GameServerTaskData taskData;
        
        public GameServerTask(GameServerTaskData taskData) {
            this.taskData = taskData;
        }

        protected void onPreExecute() {
            String s;
            
            switch (taskData.taskType) {
            case 1:
                logToClient("Initializing game server ...\n");
                // The game server's cookie comes from the "getHttpCookie" extension method. Only a
                // synchronous string result ("*s") is used; any other answer, including a
                // rejection, passes null.
                s = runExtMethod(null, "getHttpCookie");
                if (s != null && s.startsWith(EXTMETHOD_RET_PREFIX_STRING))
                    s = s.substring(EXTMETHOD_RET_PREFIX_STRING.length());
                else
                    s = null;
                // init runs here on the UI thread, before the login call made in the background.
                gameServer.init(SGAgent.this, gameServerParams, s);
                logToClient("Logining to game server ...\n");
                break;
            
            case 2:
                logToClient("Retrieving product list ...\n");
                break;
            
            case 3:
                logToClient("Obtaining order ID ...\n");
                break;
            
            case 4:
                logToClient("Retrieving order state ...\n");
                break;
            
            case 5:
                logToClient("Delivering ordered product ...\n");
                break;
                
            case 6:
                logToClient("Retrieving order list ...\n");
                break;

            case 7:
                logToClient("Retrieving treasure list ...\n");
                break;
                
            case 8:
                logToClient("Increasing treasure count ...\n");
                break;

            case 9:
                logToClient("Retrieving log value ...\n");
                break;
                
            case 10:
                logToClient("Logouting from game server ...\n");
                break;
                
            case 11:
                logToClient("Starting game ...\n");
                break;

            case 12:
                logToClient("Stopping game ...\n");
                break;

            case 13:
                logToClient("Getting player details ...\n");
                break;
            }
        }

        /**
         * Returns 1 for success and 0 for failure, in most cases judged by whether the server
         * returned null; outputs are stored in taskData for onTaskResult.
         */
        protected Integer runTask(Void ...args) {
            int result = 0;
            
            switch (taskData.taskType) {
            case 1:
                taskData.account = gameServer.login();
                result = (taskData.account == null ? 0 : 1);
                break;
            
            case 2:
                taskData.products = gameServer.getProductList(taskData.filter);
                result = (taskData.products == null ? 0 : 1);
                break;
            
            case 3:
                // The ticket is stored on the order itself, which onTaskResult passes on as the
                // message object.
                taskData.order.setOrderTicket(gameServer.getOrder(taskData.order.getProduct(), taskData.order.getPayParams()));
                result = (taskData.order.getOrderTicket() == null ? 0 : 1);
                break;
                
            case 4:
                // Relies on the ticket from type 3; the order ID, product ID and purchase count
                // identify the order to the server.
                taskData.order.setGetResult(gameServer.getOrderState(
                                                 taskData.order.getOrderTicket().getOrderID(), 
                                                 taskData.order.getProduct().getProductID(), 
                                                 taskData.order.getPayParams().getBuyNum()));
                result = (taskData.order.getGetResult() == null ? 0 : 1);
                break;
                
            case 5:
                taskData.order.setDlvResult(gameServer.deliverOrder(
                                                 taskData.order.getOrderTicket().getOrderID(), 
                                                 taskData.order.getProduct().getProductID(), 
                                                 taskData.order.getPayParams().getBuyNum()));
                result = (taskData.order.getDlvResult() == null ? 0 : 1);
                break;
                
            case 6:
                taskData.orderInfoList = gameServer.getOrderInfoList(taskData.filter);
                result = (taskData.orderInfoList == null? 0 : 1);
                break;
                
            case 7:
                taskData.treasureList = gameServer.getTreasureList(taskData.filter);
                result = (taskData.treasureList == null? 0 : 1);
                break;
                
            case 8:
                taskData.treasureCount = gameServer.incTreasure(taskData.treasureName, taskData.treasureCount);
                // A negative count from the server means failure; otherwise the returned count
                // replaces the requested amount.
                result = (taskData.treasureCount < 0 ? 0 : 1);
                break;
                
            // The server answer "value,message" is split into the parsed value and the text;
            // "42,done" gives 42 and "done". With no comma, a comma first, or no number before it,
            // the value stays the requested one and the whole answer is the message. A null answer
            // still counts as success, so 2013 always reports success.
            case 9:
                taskData.msg = gameServer.getLogValue(taskData.key, taskData.value);
                if (taskData.msg != null) {
                    int j = taskData.msg.indexOf(',');
                    if (j > 0) {
                        try {
                            taskData.value = Integer.parseInt(taskData.msg.substring(0, j));
                            taskData.msg = taskData.msg.substring(j + 1);
                        }
                        catch (NumberFormatException e) {
                            // not "value,message": the whole answer stays the message
                        }
                    }
                }
                result = 1;
                break;
                
            case 10:
                // Logs out the account stored by the type-1 login.
                taskData.logoutResult = gameServer.logout(account);
                result = (taskData.logoutResult == null? 0 : 1);
                break;
                
            case 11:
                // Start and stop report only the server's boolean answer.
                result = (gameServer.startGame() ? 1 : 0);
                break;

            case 12:
                result = (gameServer.stopGame() ? 1 : 0);
                break;

            case 13:
                taskData.playerDetails = gameServer.getPlayerDetails();
                result = (taskData.playerDetails == null ? 0 : 1);
                break;
            }
            return result;
        }
        
        /**
         * Runs on the UI thread after the background call. Outputs are copied into agent fields
         * before the message is posted, so the handler finds them when it runs.
         */
        protected void onTaskResult(Integer r) {
            int result = r;
            
            String resultStr = (r == 0 ? "failed" : "succeeded") + '\n';
            
            switch (taskData.taskType) {
            case 1:
                logToClient("Game server login: " + resultStr);
                account = taskData.account;
                sendMessageWithArg(1005, result);
                break;
            
            case 2:
                logToClient("Retrieve product list: " + resultStr);
                products = taskData.products;
                sendMessageWithArg(2001, result);
                break;
            
            case 3:
                logToClient("Obtain order ID: " + resultStr);
                // The order travels in the message rather than a field, since currentOrder is set
                // only after the 3001 handler accepts the ticket.
                sendMessageWithObjArg(3001, taskData.order, result);
                break;
                
            case 4:
                logToClient("Retrieve order state: " + resultStr);
                sendMessageWithArg(3005, result);
                break;
                
            case 5:
                logToClient("Deliver product: " + resultStr);
                sendMessageWithArg(3007, result);
                break;
            
            case 6:
                logToClient("Retrieve order info list: " + resultStr);
                orderInfoList = taskData.orderInfoList;
                sendMessageWithArg(2003, result);
                break;

            case 7:
                logToClient("Retrieve treasure list: " + resultStr);
                treasureList = taskData.treasureList;
                sendMessageWithArg(2005, result);
                break;

            case 8:
                logToClient("Increase treasure count: " + resultStr);
                treasureName = taskData.treasureName;
                treasureCount = taskData.treasureCount;
                sendMessageWithArg(2007, result);
                break;

            case 9:
                logToClient("Get log result: " + resultStr);
                logKey = taskData.key;
                logValue = taskData.value;
                logMessage = taskData.msg;
                sendMessageWithArg(2013, result);
                break;
                
            case 10:
                logToClient("Logout game: " + resultStr);
                logoutResult = taskData.logoutResult;
                sendMessageWithArg(1007, result);
                break;

            case 11:
                logToClient("Start game: " + resultStr);
                sendMessageWithArg(2009, result);
                break;
                
            case 12:
                logToClient("Stop game: " + resultStr);
                sendMessageWithArg(2011, result);
                break;

            case 13:
                logToClient("Get player details: " + resultStr);
                playerDetails = taskData.playerDetails;
                sendMessageWithArg(2015, result);
                break;
            }
        }

        @Override
        protected void onPostExecute(Integer r) {
            onTaskResult(r);
        }

        /**
         * AsyncTask calls doInBackground on a worker thread and onPostExecute on the UI thread;
         * both only delegate.
         */
        @Override
        protected Integer doInBackground(Void... args) {
            return runTask(args);
        }
    }
    
    /**
     * Inputs and outputs of one GameServerTask. A fresh instance is made for every task, and which
     * fields are used depends on taskType; order is carried for types 3, 4 and 5.
     */
    private class GameServerTaskData {
        int taskType;
        
        public UAccount account;
        public String filter;
        public List<UProduct> products;
        public List<UOrder> orderInfoList;
        public String treasureName;
        public int treasureCount;
        public String []treasureList;
        public String key;
        public int value;
        public String msg;
        public String logoutResult;
        public String result;
        public UOrder order;
        public String playerDetails;
        
        public GameServerTaskData(int taskType) {
            this.taskType = taskType;
        }
        
        public GameServerTaskData(int taskType, UOrder order) {
            this.taskType = taskType;
            this.order = order;
        }
    }

    /**
     * Most state changes run here, on the Looper of the thread that ran onCreate, so the state
     * machines see one message at a time in post order.
     */
    private class MainHandler extends Handler {
        /* 消息按千位分组: 0 基础消息, 1000 登入消息, 2000 作业消息, 3000 购买消息 */
        public void handleMessage(Message msg) {
            // For example, 2013 / 1000 * 1000 = 2000 goes to the job handler; values of 4000 and
            // above match no group and are dropped.
            switch (msg.what / 1000 * 1000) {
            case 0:
                handleBaseMessage(msg);
                break;

            case 1000:
                handleUserMessage(msg);
                break;

            case 2000:
                handleJobMessage(msg);
                break;

            case 3000:
                handlePayMessage(msg);
                break;
            }
        }
        
        /**
         * Base messages are handled in every state: log text, product and order-info pulls, and
         * order-state re-reports.
         */
        private void handleBaseMessage(Message msg) {
            switch (msg.what) {
            case 0:
                String message = (String)msg.obj;
                if (client != null)
                    logToClient(message);
                break;

            // In pull mode, each wantProduct hands over the next product and posts message 2 for
            // onProductEnd after the last one. Once the cursor is past the end, or there is no
            // list, the client gets onProductFound(null).
            case 1:
                if (products != null && productIndex >= 0 && productIndex < products.size()) {
                    UProduct product = products.get(productIndex++);
                    client.onProductFound(product);
                    if (productIndex == products.size()) {
                        SGAgent.this.sendMessage(2);
                    }
                }
                else {
                    client.onProductFound(null);
                }
                break;
                
            case 2:
                client.onProductEnd();
                break;

            case 3:
                if (orderInfoList != null && orderInfoIndex >= 0 && orderInfoIndex < orderInfoList.size()) {
                    UOrder oinfo = orderInfoList.get(orderInfoIndex++);
                    client.onOrderInfoFound(oinfo);
                    if (orderInfoIndex == orderInfoList.size()) {
                        SGAgent.this.sendMessage(4);
                    }
                }
                else {
                    client.onOrderInfoFound(null);
                }
                break;

            // The list is released after the end is reported, so a further wantOrderInfo gets
            // onOrderInfoFound(null).
            case 4:
                client.onOrderInfoEnd();
                orderInfoList.clear();
                orderInfoList = null;
                break;
            
            // Posted by getOrderState for orders already in a final state, so the client is told
            // their state again without any pay-state change.
            case 5:
                notifyOrderState((UOrder)msg.obj);
                break;
            }
        }
        
        /**
         * Messages arriving while a job or purchase is in progress are dropped, not deferred. The
         * old state is kept so one change report can be sent at the end.
         */
        private void handleUserMessage(Message msg) {
            int changeReason;
            int usrState;
            int opCode;
            String stateChangeMsg;
            
	        if (jobState == JOBSTATE_IDLE && payState == PAYSTATE_IDLE) {
                changeReason = STATE_CHANGE_REASON_NONE;
	            usrState = SGAgent.this.usrState;
                opCode = OP_NONE;
                stateChangeMsg = null;
                
	            switch (msg.what) {
	            // Login starts only from INITIALIZED. A non-null object is a recover token and
	            // uses the channel's recover call when that is supported. With no game server set,
	            // or no recover support, login fails at once through 1001 with arg 0.
	            case 1000:
	                if (SGAgent.this.usrState == USRSTATE_INITIALIZED) {
                        SGAgent.this.usrState = USRSTATE_LOGINING;
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_LOGIN;
                        
                        if (gameServer != null) {
                            if (msg.obj != null) {
                                if (U8User.getInstance().isSupport("recover"))
                                    U8User.getInstance().recover((String)msg.obj);
                                else {
                                	logToClient("recover not supported!");
                                    sendMessageWithArg(1001, 0);
                                }
                            }
                            else
                                U8User.getInstance().login();
                        }
                        else {
							logToClient("Game server not set!");
                            sendMessageWithArg(1001, 0);
                        }
                    }
		            break;

	            case 1001:
	                if (SGAgent.this.usrState == USRSTATE_LOGINING) {
	                    switch (msg.arg1) {
	                    case 0: /* 渠道登入失败 */
	                        SGAgent.this.usrState = USRSTATE_INITIALIZED;
	                        changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                            opCode = OP_LOGIN;
	                        break;
	                    
	                    case -1:    /* 渠道登入失败, 用户取消 */
	                        SGAgent.this.usrState = USRSTATE_INITIALIZED;
	                        changeReason = STATE_CHANGE_REASON_OP_CANCELED;
                            opCode = OP_LOGIN;
	                        break;
	                    
	                    // Success (arg1 1). With SDK auth on, LOGINED is reported here and the old
	                    // state is set to LOGINED, so the final report is LOGINED to AUTHING while
	                    // onAuthResult is awaited. With auth off, a local session is made, LOGINED
	                    // and AUTHING are reported here, the state jumps to AUTHED, and 1004
	                    // starts game login; the final report is AUTHING to AUTHED.
	                    default:
	                        if (SGUtil.getInstance().isAuth()) {
                                client.onStateChange(STATE_TYPE_USR, SGAgent.this.usrState, USRSTATE_LOGINED, STATE_CHANGE_REASON_OP_SUCCESS, OP_LOGIN, null);
                                usrState = USRSTATE_LOGINED;
	                            SGAgent.this.usrState = USRSTATE_AUTHING;
                                changeReason = STATE_CHANGE_REASON_OP;
                                opCode = OP_AUTH;
	                        }
	                        else {
                                client.onStateChange(STATE_TYPE_USR, SGAgent.this.usrState, USRSTATE_LOGINED, STATE_CHANGE_REASON_OP_SUCCESS, OP_LOGIN, null);
                                client.onStateChange(STATE_TYPE_USR, USRSTATE_LOGINED, USRSTATE_AUTHING, STATE_CHANGE_REASON_OP, OP_AUTH, null);
                                usrState = USRSTATE_AUTHING;
                                session = new USession();
                                // A build that is not repackaged has no channel login extension,
                                // so the fixed "sg_demo" extension is used.
                                if (repackaged)
                                    session.setLoginExtension(loginExtension);
                                else
                                    session.setLoginExtension("sg_demo");
                                SGAgent.this.usrState = USRSTATE_AUTHED;
                                SGAgent.this.sendMessage(1004);
                                changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                                opCode = OP_AUTH;
	                        }
	                    }
	                }
	                break;
	            
	            // Auth failure goes back to INITIALIZED; success goes to AUTHED and continues
	            // straight into game-server login through 1004.
	            case 1003:
	                if (SGAgent.this.usrState == USRSTATE_AUTHING) {
	                    switch (msg.arg1) {
	                    case 0: /* 渠道鉴权失败 */
	                        SGAgent.this.usrState = USRSTATE_INITIALIZED;
	                        changeReason = STATE_CHANGE_REASON_OP_FAILURE;
	                        break;
	                    
	                    default:
	                        SGAgent.this.usrState = USRSTATE_AUTHED;
	                        SGAgent.this.sendMessage(1004);
	                        changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
	                    }
                        opCode = OP_AUTH;
	                }
	                break;

	            // Starts the game-server login task, whose result comes back as 1005.
	            case 1004:
                    if (SGAgent.this.usrState == USRSTATE_AUTHED) {
                        SGAgent.this.usrState = USRSTATE_LOGININGGAME;
                        GameServerTaskData taskData = new GameServerTaskData(1);
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_LOGINGAME;
                    }
                    break;

                // Failure goes back to INITIALIZED rather than AUTHED, so a new login() starts
                // again from the channel step.
                case 1005:
                    if (SGAgent.this.usrState == USRSTATE_LOGININGGAME) {
                        if (msg.arg1 == 0) { /* 游戏登入失败 */
                            SGAgent.this.usrState = USRSTATE_INITIALIZED;
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else {
                            SGAgent.this.usrState = USRSTATE_LOGINEDGAME;
                
                            /* 收集用户登入数据 */
                            tracker.setMoneyNum(0);
                            // Records entering the game with a money amount of zero.
                            tracker.submitOpType(UTracker.OP_TYPE_ENTER_GAME);
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        opCode = OP_LOGINGAME;
                    }
                    break;

                // Logout is taken only from the game-logged-in state; it starts the game-server
                // logout task, whose result comes back as 1007.
                case 1006:
                    if (SGAgent.this.usrState == USRSTATE_LOGINEDGAME) {
                        SGAgent.this.usrState = USRSTATE_LOGOUTINGGAME;
                        GameServerTaskData taskData = new GameServerTaskData(10);
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_LOGOUTGAME;
                    }
	                break;

                case 1007:
                    if (SGAgent.this.usrState == USRSTATE_LOGOUTINGGAME) {
                        if (msg.arg1 == 0) { /* 游戏登出失败 */
                            SGAgent.this.usrState = USRSTATE_LOGINEDGAME;
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else {
                            SGAgent.this.usrState = USRSTATE_LOGOUTEDGAME;
                            // After the game server logout succeeds, the channel logout follows
                            // through 1008.
                            SGAgent.this.sendMessage(1008);
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        opCode = OP_LOGOUTGAME;
                    }
                    break;

	            case 1008:
	                if (SGAgent.this.usrState == USRSTATE_LOGOUTEDGAME) {
                        SGAgent.this.usrState = USRSTATE_LOGOUTING;
                        // When the channel plugin has no logout, success is posted at once so the
                        // flow still ends in INITIALIZED.
                        if (U8User.getInstance().isSupport("logout"))
                            U8User.getInstance().logout();
                        else
                            sendMessageWithArg(1009, 1);
	                    changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_LOGOUT;
	                }
	                break;
	            
	            case 1009:
	                if (SGAgent.this.usrState == USRSTATE_LOGOUTING) {
                        // The exit event is recorded on both outcomes, and both end in
                        // INITIALIZED; only the reported reason differs.
                        tracker.setMoneyNum(0);
                        tracker.submitOpType(UTracker.OP_TYPE_EXIT_GAME);
	                    if (msg.arg1 == 0) {
	                        SGAgent.this.usrState = USRSTATE_INITIALIZED;
	                        changeReason = STATE_CHANGE_REASON_OP_FAILURE;
	                    }
	                    else {
	                        SGAgent.this.usrState = USRSTATE_INITIALIZED;
	                        changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
	                    }
	                    opCode = OP_LOGOUT;
	                }
	                break;
	            }
                // Sends one report per message, from the saved old state to the new one; any
                // intermediate steps reported inline above come before it.
                if (SGAgent.this.usrState != usrState) {
                    client.onStateChange(STATE_TYPE_USR, usrState, SGAgent.this.usrState, changeReason, opCode, stateChangeMsg);
                }
	        }
        }
        
        private void handleJobMessage(Message msg) {
            int changeReason;
            int jobState;
            int opCode;
            String stateChangeMsg;

            // Job messages act only once logged into the game with no purchase in progress;
            // otherwise they are dropped.
            if (usrState == USRSTATE_LOGINEDGAME && payState == PAYSTATE_IDLE) {
                changeReason = STATE_CHANGE_REASON_NONE;
                jobState = SGAgent.this.jobState;
                opCode = OP_NONE;
                stateChangeMsg = null;
                
                switch (msg.what) {
                case 2000:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_GETTINGPRODUCTS;
                        // A repeat request with the same non-null filter and a non-empty cached
                        // list skips the server and posts success at once. In that case arg1 is
                        // ignored and the previous sort choice stays.
                        if (products != null && products.size() > 0 && 
                            productFilter != null && msg.obj != null && productFilter.equals(msg.obj)) {
                            sendMessageWithArg(2001, 1);
                        }
                        else {
                            GameServerTaskData taskData = new GameServerTaskData(2);
                            taskData.filter = (String)msg.obj;
                            productFilter = taskData.filter;
                            // arg1 carries the sort flag from getProducts.
                            sortProducts = (msg.arg1 != 0);
                            new GameServerTask(taskData).execute();
                        }
                        opCode = OP_GETPRODUCTS;
                        changeReason = STATE_CHANGE_REASON_OP;
                    }
                    break;
                
                case 2001:
                    if (SGAgent.this.jobState == JOBSTATE_GETTINGPRODUCTS) {
                        SGAgent.this.jobState = JOBSTATE_IDLE;
                        if (msg.arg1 != 0) {
                            productIndex = 0;
                            boolean gotProducts;
                            // The client chooses push (true) or pull (false) here, before any
                            // sorting. Since productIndex starts at 0, later pulls see the sorted
                            // order.
                            gotProducts = client.onProductBegin(products.size());
                            if (products != null && products.size() > 0) {
                                // Sorts ascending by price, then by coins: (price 6, coins 30)
                                // comes before (price 6, coins 60), which comes before (price 12,
                                // coins 10).
                                if (sortProducts) {
                                    /* 按价格升序排列, 如果价格相同则按币数量升序排列 */
                                    Collections.sort(products, new Comparator<UProduct>() {
                                        public int compare(UProduct p1, UProduct p2) {
                                            int res = p1.getPrice() - p2.getPrice();
                                            
                                            if (res == 0)
                                                res = p1.getCoins() - p2.getCoins();
                                            return res;
                                        }
                                    });
                                }
                                if (gotProducts) {
                                    for (int i = 0; i < products.size(); i++) {
                                        UProduct product = products.get(i);
                                        
                                        client.onProductFound(product);
                                    }
                                    // After pushing, the cursor sits at the end, so later pulls
                                    // get null.
                                    productIndex = products.size();
                                    client.onProductEnd();
                                }
                            }
                            else {
	                            logToClient("No products available for this game.\n");
                                client.onProductEnd();
                            }
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        else {
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        opCode = OP_GETPRODUCTS;
                    }
                    break;

                case 2002:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_GETTINGORDERINFOLIST;
                        GameServerTaskData taskData = new GameServerTaskData(6);
                        taskData.filter = (String)msg.obj;
                        orderInfoFilter = taskData.filter;
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_GETORDERINFOLIST;
                    }
                    break;
                    
                case 2003:
                    if (SGAgent.this.jobState == JOBSTATE_GETTINGORDERINFOLIST) {
                        SGAgent.this.jobState = JOBSTATE_IDLE;
                        if (msg.arg1 != 0) {
                            UOrder oinfo;
                            UProduct product;
                            
                            orderInfoIndex = 0;
                            boolean gotOrderInfos;
                            gotOrderInfos = client.onOrderInfoBegin(orderInfoList.size());
                            if (orderInfoList != null && orderInfoList.size() > 0) {
                                for (int i = 0; i < orderInfoList.size(); i++) {
                                    oinfo = orderInfoList.get(i);
                                    // Each order is linked to the product with the same ID in the
                                    // current product list. If none exists and the order has no
                                    // product, it gets a placeholder named by the product ID with
                                    // zero price and coins. Every order then enters orderMap by
                                    // ID, replacing any entry with the same ID.
                                    product = findProduct(oinfo.getPayParams().getProductID());
                                    if (product != null) {
                                        oinfo.setProduct(product);
                                    }
                                    else {
                                        if (oinfo.getProduct() == null) {
                                            product = new UProduct();
                                            product.setAppID(SGUtil.getInstance().getAppID());
                                            product.setAppName("");
                                            product.setProductID(oinfo.getPayParams().getProductID());
                                            product.setProductName(product.getProductID());
                                            product.setProductDesc("");
                                            product.setRoleID("");
                                            product.setRoleName("");
                                            product.setRoleLevel(0);
                                            product.setServerID("");
                                            product.setServerName("");
                                            product.setCoins(0);
                                            product.setPrice(0);
                                            oinfo.setProduct(product);
                                        }
                                    }
                                    orderMap.put(oinfo.getOrderTicket().getOrderID(), oinfo);
                                }
                                // The same push-or-pull choice as for products; after pushing, the
                                // list is released.
                                if (gotOrderInfos) {
                                    for (int i = 0; i < orderInfoList.size(); i++) {
                                        oinfo = orderInfoList.get(i);
                                        client.onOrderInfoFound(oinfo);
                                    }
                                    orderInfoIndex = orderInfoList.size();
                                    client.onOrderInfoEnd();
                                    orderInfoList.clear();
                                    orderInfoList = null;
                                }
                            }
                            else {
                                logToClient("No order info available for this user.\n");
                                client.onOrderInfoEnd();
                                orderInfoList.clear();
                                orderInfoList = null;
                            }
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        else {
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        opCode = OP_GETORDERINFOLIST;
                    }
                    break;
                    
                case 2004:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_GETTINGTREASURELIST;
                        GameServerTaskData taskData = new GameServerTaskData(7);
                        // The treasure list filter; onTaskResult stores the list itself, and it is
                        // handed to the client on success.
                        taskData.filter = (String)msg.obj;
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_GETTREASURELIST;
                    }
                    break;
                
                case 2005:
                    if (SGAgent.this.jobState == JOBSTATE_GETTINGTREASURELIST) {
                        SGAgent.this.jobState = JOBSTATE_IDLE;
                        if (msg.arg1 != 0) {
                            client.onTreasureListFound(treasureList);
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        else {
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        opCode = OP_GETTREASURELIST;
                    }
                    break;
                
                case 2006:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_INCINGTREASURE;
                        GameServerTaskData taskData = new GameServerTaskData(8);
                        taskData.treasureName = (String)msg.obj;
                        // arg1 is the amount passed to incTreasure; on success the client gets the
                        // name and the count returned by the server.
                        taskData.treasureCount = msg.arg1;
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_INCTREASURE;
                    }
                    break;
                    
                case 2007:
                    if (SGAgent.this.jobState == JOBSTATE_INCINGTREASURE) {
                        SGAgent.this.jobState = JOBSTATE_IDLE;
                        if (msg.arg1 != 0) {
                            client.onTreasureChange(treasureName, treasureCount);
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        else {
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        opCode = OP_INCTREASURE;
                    }
                    break;
                    
                case 2008:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_REQUESTINGSTARTGAME;
                        // Calls the game server only when the game is not already started;
                        // otherwise success is reported at once.
                        if (!gameStarted) {
                            GameServerTaskData taskData = new GameServerTaskData(11);
                            new GameServerTask(taskData).execute();
                        }
                        else
                            sendMessageWithArg(2009, 1);
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_STARTGAME;
                    }
                    break;

                case 2009:
                    if (SGAgent.this.jobState == JOBSTATE_REQUESTINGSTARTGAME) {
                        SGAgent.this.jobState = JOBSTATE_IDLE;
                        if (msg.arg1 != 0) {
                            gameStarted = true;
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        else {
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        opCode = OP_STARTGAME;
                    }
                    break;

                case 2010:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_REQUESTINGSTOPGAME;
                        // The mirror of start: the server is called only when the game was
                        // started.
                        if (gameStarted) {
                            GameServerTaskData taskData = new GameServerTaskData(12);
                            new GameServerTask(taskData).execute();
                        }
                        else
                            sendMessageWithArg(2011, 1);
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_STOPGAME;
                    }
                    break;

                case 2011:
                    if (SGAgent.this.jobState == JOBSTATE_REQUESTINGSTOPGAME) {
                        SGAgent.this.jobState = JOBSTATE_IDLE;
                        if (msg.arg1 != 0) {
                            gameStarted = false;
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        else {
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        opCode = OP_STOPGAME;
                    }
                    break;
                
                case 2012:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_GETTINGLOGVALUE;
                        GameServerTaskData taskData = new GameServerTaskData(9);
                        // Key and starting value from getLogValue; the parsed value and message
                        // come back in logKey, logValue and logMessage.
                        taskData.key = (String)msg.obj;
                        taskData.value = msg.arg1;
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_GETLOGVALUE;
                    }
                    break;
                
                case 2013:
                    if (SGAgent.this.jobState == JOBSTATE_GETTINGLOGVALUE) {
                        SGAgent.this.jobState = JOBSTATE_IDLE;
                        client.onLogValue(logKey, logValue, logMessage);
                        changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        opCode = OP_GETLOGVALUE;
                    }
                    break;
                    
                // Starts the player-details task; on success the details string reaches
                // client.onPlayerDetails.
                case 2014:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_GETTINGPLAYERDETAILS;
                        GameServerTaskData taskData = new GameServerTaskData(13);
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_GETPLAYERDETAILS;
                    }
                    break;
                
                case 2015:
                    if (SGAgent.this.jobState == JOBSTATE_GETTINGPLAYERDETAILS) {
                        if (msg.arg1 == 0) {
                            SGAgent.this.jobState = JOBSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else {
                            SGAgent.this.jobState = JOBSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                            client.onPlayerDetails(playerDetails);
                        }
                        opCode = OP_GETPLAYERDETAILS;
                    }
                    break;
                
                case 2016:
                    if (SGAgent.this.jobState == JOBSTATE_IDLE) {
                        SGAgent.this.jobState = JOBSTATE_SHARINGSCREEN;
                        String s = (String)msg.obj;
                        // The object is "url\ntitle\ncomment" as built by shareScreen, split at
                        // the first two newlines. The comment may hold newlines but the url and
                        // title may not: "a.png\nHi\nNice" gives url a.png, title Hi and comment
                        // Nice.
                        int i = s.indexOf('\n');
                        int j = s.indexOf('\n', i + 1);
                        String url = s.substring(0, i);
                        String title = s.substring(i + 1, j);
                        String comment = s.substring(j + 1);
                        if (U8Share.getInstance().isSupport("share")) {
                            ShareParams shareParams = new ShareParams();
                            shareParams.setImgUrl("file://" + url);
                            shareParams.setTitle(title);
                            shareParams.setComment(comment);
                            U8Share.getInstance().share(shareParams);
                        }
                        else
                            sendMessageWithObjArg(2017, url, 0);
                        changeReason = STATE_CHANGE_REASON_OP;
                        // The OP report carries the packed request string; the result report
                        // carries the path from the share callback.
                        stateChangeMsg = (String)msg.obj;
                        opCode = OP_SHARESCREEN;
                    }
                    break;
            
                case 2017:
                    if (SGAgent.this.jobState == JOBSTATE_SHARINGSCREEN) {
                        if (msg.arg1 == 0) {
                            SGAgent.this.jobState = JOBSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else {
                            SGAgent.this.jobState = JOBSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        stateChangeMsg = (String)msg.obj;
                        opCode = OP_SHARESCREEN;
                    }
                    break;
                }
                if (SGAgent.this.jobState != jobState) {
                    client.onStateChange(STATE_TYPE_JOB, jobState, SGAgent.this.jobState, changeReason, opCode, stateChangeMsg);
                }
            }
        }
        
        private void handlePayMessage(Message msg) {
            int changeReason;
            int payState;
            int opCode;
            String stateChangeMsg;

            // Pay messages act only once logged into the game with no job in progress; otherwise
            // they are dropped.
            if (usrState == USRSTATE_LOGINEDGAME && jobState == JOBSTATE_IDLE) {
                changeReason = STATE_CHANGE_REASON_NONE;
                payState = SGAgent.this.payState;
                opCode = OP_NONE;
                stateChangeMsg = null;
                
                switch (msg.what) {
                // Builds a new order from the purchase and its count, then starts the ticket
                // request (task type 3); this only happens from IDLE.
                case 3000:
                    if (SGAgent.this.payState == PAYSTATE_IDLE) {
                        UPurchase purchase = (UPurchase)msg.obj;
                        UOrder order = new UOrder();

                        order.setProduct(purchase.product);
                        order.setTreasure(purchase.treasure);
                        // arg1 is the purchase count given to buyProduct.
                        order.setPayParams(buildUPayParams(purchase.product, msg.arg1));
                        // The "ordering" state is reported before the ticket request is made.
                        order.setState("ordering");
                        notifyOrderState(order);
                        SGAgent.this.payState = PAYSTATE_GETTINGORDER;
                        GameServerTaskData taskData = new GameServerTaskData(3, order);
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_GETORDER;
                    }
                    break;

                case 3001:
                    if (SGAgent.this.payState == PAYSTATE_GETTINGORDER) {
                        UOrder order = (UOrder)msg.obj;
                        if (msg.arg1 == 0) {
                            order.setState("failed");
                            SGAgent.this.payState = PAYSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else {
                            // A ticket ID already in orderMap is treated as a failed order and not
                            // stored, so one ID never maps to two orders.
                            if (orderMap.get(order.getOrderTicket().getOrderID()) != null) {
                                order.setState("failed");
                                SGAgent.this.payState = PAYSTATE_IDLE;
                                changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                            }
                            else {
                                order.setState("ordered");
                                SGAgent.this.payState = PAYSTATE_GOTORDER;
                                orderMap.put(order.getOrderTicket().getOrderID(), order);
                                currentOrder = order;
                                // A stored ticket continues straight into the channel payment
                                // through 3002.
                                SGAgent.this.sendMessage(3002);
                                changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                            }
                        }
                        notifyOrderState(order);
                        opCode = OP_GETORDER;
                    }
                    break;

                case 3002:
                    if (SGAgent.this.payState == PAYSTATE_GOTORDER) {
                        currentOrder.setState("paying");
                        notifyOrderState(currentOrder);
                        SGAgent.this.payState = PAYSTATE_PAYING;
                        // Payment goes to the U8 pay plugin with parameters built from the order.
                        // The tracker amount is price times count, so price 6 and count 2 give 12.
                        U8Pay.getInstance().pay(buildPayParams(currentOrder));
                        tracker.setMoneyNum(currentOrder.getProduct().getPrice() * currentOrder.getPayParams().getBuyNum());
                        tracker.submitOpType(UTracker.OP_TYPE_PAY);
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_PAY;
                    }
                    break;

                // arg1 from the SDK: 0 is failure, -1 cancel, -2 the "paying" code treated as
                // failure, and any other value, such as 1, is success.
                case 3003:
                    if (SGAgent.this.payState == PAYSTATE_PAYING) {
                        if (msg.arg1 == 0) { /* 渠道支付失败 */
                            currentOrder.setState("failed");
                            SGAgent.this.payState = PAYSTATE_IDLE;
                            tracker.submitOpType(UTracker.OP_TYPE_PAY_FAILURE);
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else if (msg.arg1 == -1) { /* 渠道支付失败, 用户取消 */
                            currentOrder.setState("cancelled");
                            SGAgent.this.payState = PAYSTATE_IDLE;
                            tracker.submitOpType(UTracker.OP_TYPE_PAY_CANCEL);
                            changeReason = STATE_CHANGE_REASON_OP_CANCELED;
                        }
                        else if (msg.arg1 == -2) {    /* 正在支付, 按失败处理 */
                            currentOrder.setState("failed");
                            SGAgent.this.payState = PAYSTATE_IDLE;
                            tracker.submitOpType(UTracker.OP_TYPE_PAY_FAILURE);
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        // A state still PAYING means the channel reported success. The check
                        // rounds restart at 0; if a check can be scheduled, the order waits in
                        // PAID for 3004. Otherwise it ends as "accepted" with the pay state IDLE
                        // and a pay-success event. Either way the game server is told about the
                        // accepted order on a separate thread.
                        if (SGAgent.this.payState == PAYSTATE_PAYING) { // 仅在渠道支付成功时执行
                            boolean success;
							success = scheduleOrderStateCheck(0);
							if (success) {
								currentOrder.setState("accepted");
								SGAgent.this.payState = PAYSTATE_PAID;
								changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
								notifyOrderAccepted(currentOrder);							
                            } else {
                                currentOrder.setState("accepted");
                                SGAgent.this.payState = PAYSTATE_IDLE;
                                tracker.submitOpType(UTracker.OP_TYPE_PAY_SUCCESS);
                                changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
								notifyOrderAccepted(currentOrder);
                            }
                        }
                        notifyOrderState(currentOrder);
                        opCode = OP_PAY;
                    }
                    break;

                // Posted with a delay by scheduleOrderStateCheck or at once by getOrderState;
                // starts the order-state query task (type 4).
                case 3004:
                    if (SGAgent.this.payState == PAYSTATE_PAID) {
                        currentOrder.setState("confirming");
                        notifyOrderState(currentOrder);
                        SGAgent.this.payState = PAYSTATE_GETTINGORDERSTATE;
                        GameServerTaskData taskData = new GameServerTaskData(4, currentOrder);
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_GETORDERSTATE;
                    }
                    break;

                case 3005:
                    if (SGAgent.this.payState == PAYSTATE_GETTINGORDERSTATE) {
                        String getResult = currentOrder.getGetResult();
                        
                        // "succeeded" leads to delivery, "failed" and "cheated" end the order as
                        // failures, and "delivered" ends it as a success. A failed query or any
                        // other answer schedules the next check round.
                        if (msg.arg1 != 0 && getResult.equals("succeeded")) {
                            logToClient("Order succeeded\n");
                            currentOrder.setState("succeeded");
                            SGAgent.this.payState = PAYSTATE_ORDERSUCCEEDED;
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                            SGAgent.this.sendMessage(3006);
                        }
                        else if (msg.arg1 != 0 && getResult.equals("failed")) {
                            logToClient("Order failed\n");
                            currentOrder.setState("failed");
                            SGAgent.this.payState = PAYSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else if (msg.arg1 != 0 && getResult.equals("cheated")) {
                            logToClient("Order was cheated (payment not enough)\n");
                            currentOrder.setState("cheated");
                            SGAgent.this.payState = PAYSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else if (msg.arg1 != 0 && getResult.equals("delivered")) {
                            logToClient("Order was already delivered\n");
                            currentOrder.setState("delivered");
                            SGAgent.this.payState = PAYSTATE_IDLE;
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        else {
                            logToClient("Order state is: " + getResult + '\n');
                            // With -1 the round counter continues. Once all intervals are used,
                            // the order stays "accepted" with the pay state IDLE, and
                            // getOrderState can resume it from there.
                            if (scheduleOrderStateCheck(-1)) {
                                currentOrder.setState("accepted");
                                SGAgent.this.payState = PAYSTATE_PAID;
                                changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                            }
                            else {
                                currentOrder.setState("accepted");
                                SGAgent.this.payState = PAYSTATE_IDLE;
                                changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                            }
                        }
                        notifyOrderState(currentOrder);
                        opCode = OP_GETORDERSTATE;
                    }
                    break;

                // Starts delivery (task type 5) for an order the server reported as succeeded.
                case 3006:
                    if (SGAgent.this.payState == PAYSTATE_ORDERSUCCEEDED) {
                        currentOrder.setState("delivering");
                        notifyOrderState(currentOrder);
                        SGAgent.this.payState = PAYSTATE_DLVINGORDER;
                        GameServerTaskData taskData = new GameServerTaskData(5, currentOrder);
                        taskData.treasureName = currentOrder.getTreasure();
                        new GameServerTask(taskData).execute();
                        changeReason = STATE_CHANGE_REASON_OP;
                        opCode = OP_DLVORDER;
                    }
                    break;
                    
                case 3007:
                    if (SGAgent.this.payState == PAYSTATE_DLVINGORDER) {
                        // A failed delivery leaves the order "succeeded", so getOrderState can
                        // retry delivery. Success marks it "delivered", and the report then
                        // includes the server's delivery result.
                        if (msg.arg1 == 0) {
                            currentOrder.setState("succeeded");
                            changeReason = STATE_CHANGE_REASON_OP_FAILURE;
                        }
                        else {
                            currentOrder.setState("delivered");
                            changeReason = STATE_CHANGE_REASON_OP_SUCCESS;
                        }
                        SGAgent.this.payState = PAYSTATE_IDLE;
                        notifyOrderState(currentOrder);
                        opCode = OP_DLVORDER;
                    }
                    break;
                }
                // Sends one report per message, from the saved old state to the new one.
                if (SGAgent.this.payState != payState) {
                    client.onStateChange(STATE_TYPE_PAY, payState, SGAgent.this.payState, changeReason, opCode, stateChangeMsg);
                }
            }
        }
    }
    
    /**
     * Schedules the next order-state check and returns whether one was scheduled. A round of 0 or
     * more restarts the count there, and -1 continues it. With the default intervals, (0) posts
     * 3004 after 1 s, the next five calls with -1 wait 1, 2, 2, 4 and 4 s, and the eleventh call
     * returns false.
     */
    private boolean scheduleOrderStateCheck(int currentRound) {
        if (currentRound >= 0)
            orderStateCheckRound = currentRound;
        if (orderStateCheckRound < orderStateCheckIntervals.length) {
            int i = orderStateCheckIntervals[orderStateCheckRound++];
            logWithDetail("Order state checking round " + orderStateCheckRound + "\n", "Will start in " + i + "second(s)\n");
            // The delay is in milliseconds; the 3004 handler ignores arg1.
            sendDelayedMessage(3004, 0, i * 1000);
            return true;
        }
        return false;
    }
    
    /**
     * Treats the build as repackaged unless the U8 user plugin, read through the private
     * "userPlugin" field, is a SimpleDefaultUser. If the reflection throws, result stays 1 and the
     * build counts as repackaged.
     */
    private boolean checkRepackaged() {
    	int result = 1;
    	
		try {
		    U8User instance = U8User.getInstance();
		    Field field = instance.getClass().getDeclaredField("userPlugin");
		    field.setAccessible(true);
		    Object userPlugin = field.get(instance);
		    if (userPlugin instanceof SimpleDefaultUser)
                result = 0;
		    field.setAccessible(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        return (result != 0);
    }

    public boolean isRepackaged() {
        return repackaged;
    }

    /**
     * Searches the current product list linearly by ID; returns null when there is no list or no
     * match.
     */
    private UProduct findProduct(String pid) {
        if (products != null) {
            UProduct p;
            for (int i = 0; i < products.size(); i++) {
                p = products.get(i);
                if (p.getProductID().equals(pid))
                    return p;
            }
        }
        return null;
    }
    
    /**
     * Ratio is whole coins per price unit by integer division: coins 60 at price 6 give 10, coins
     * 5 at price 2 give 2. A price of 0 or less gives -1, and VIP is always empty here.
     */
    private UPayParams buildUPayParams(UProduct product, int buyNum) {
        UPayParams payParams = new UPayParams();
        
        payParams.setProductID(product.getProductID());
        payParams.setBuyNum(buyNum);
        int coins = product.getCoins();
        int price = product.getPrice();
        if (price > 0) payParams.setRatio(coins / price);
        else payParams.setRatio(-1);
        payParams.setVip("");
        return payParams;
    }
    
    private PayParams buildPayParams(UOrder order) {
        String orderExt = order.getOrderTicket().getExtension();
        UProduct product = order.getProduct();
        UPayParams buyInfo = order.getPayParams();
        UOrderTicket orderTicket = order.getOrderTicket();
        PayParams payParams = new PayParams();
        
        payParams.setProductId(product.getProductID());
        payParams.setProductName(product.getProductName());
        payParams.setProductDesc(product.getProductDesc());
        payParams.setPrice(product.getPrice() * buyInfo.getBuyNum());
        payParams.setRatio(buyInfo.getRatio());
        payParams.setBuyNum(buyInfo.getBuyNum());
        payParams.setCoinNum(product.getCoins() * buyInfo.getBuyNum());
        payParams.setServerId(product.getServerID());
        payParams.setServerName(product.getServerName());
        payParams.setRoleId(product.getRoleID());
        payParams.setRoleName(product.getRoleName());
        payParams.setRoleLevel(product.getRoleLevel());
        if (orderExt != null) {
            if (SGRegUtil.regMatch("^\\s*https?://", orderExt, true) != null)
                payParams.setPayNotifyUrl(orderExt);
            else
                payParams.setExtension(orderExt);
        }
        payParams.setVip(buyInfo.getVip());
        payParams.setOrderID(orderTicket.getOrderID());
        payParams.setChannelProductID(product.getChannelProductID());
        payParams.setChannelProductName(product.getChannelProductName());
        
        return payParams;
    }
    
    /**
     * Null until setGameServer or setServerSuite installs one; login fails while it is null.
     */
    private SGGameServerInterface gameServer;
    private Map<String,String> gameServerParams;

    public SGGameServerInterface getGameServer() {
        return gameServer;
    }
    
    /**
     * Not guarded by state, unlike setServerSuite. The params map is passed to the server's init
     * when game-server login starts.
     */
    public void setGameServer(SGGameServerInterface gameServer, Map<String,String> gameServerParams) {
        this.gameServer = gameServer;
        this.gameServerParams = gameServerParams;
    }

    /**
     * Runs on a new thread so the handler does not wait on the game server; nothing reads its
     * outcome.
     */
    private void notifyOrderAccepted(final UOrder order) {
        new Thread(new Runnable() {
            public void run() {
                gameServer.notifyOrderAccepted(order.getOrderTicket().getOrderID(), order.getProduct().getProductID(), order.getPayParams().getBuyNum());
            }
        }).start();
    }

    /**
     * result is the delivery result only for "delivered", and the order ID is null while the order
     * has no ticket.
     */
    private void notifyOrderState(UOrder order) {
        String result = ("delivered".equals(order.getState()) ? order.getDlvResult() : null);
        client.onOrderStateChange(order.getProduct().getProductID(), order.getPayParams().getBuyNum(), (order.getOrderTicket() == null ? null : order.getOrderTicket().getOrderID()), order.getState(), result);
    }

    /**
     * Both log helpers stay silent unless g is set.
     */
    private void logToClient(String message) {
        if (g)
            client.onLog(message);
    }

    private void logWithDetail(String message, String detail) {
        if (g)
            client.onLog(message, detail);
    }

    /**
     * The send helpers all post to mainHandler, so each message is handled on its thread in post
     * order; obtainMessage takes a pooled Message.
     */
    private void sendMessage(int msgType) {
        Message msg = mainHandler.obtainMessage();
        
        msg.what = msgType;
        mainHandler.sendMessage(msg);
    }

    private void sendMessageWithArg(int msgType, int arg) {
        Message msg = mainHandler.obtainMessage();
        
        msg.what = msgType;
        msg.arg1 = arg;
        mainHandler.sendMessage(msg);
    }

    /**
     * delay is in milliseconds.
     */
    private void sendDelayedMessage(int msgType, int arg, int delay) {
        Message msg = mainHandler.obtainMessage();
        
        msg.what = msgType;
        msg.arg1 = arg;
        mainHandler.sendMessageDelayed(msg, delay);
    }
    
    private void sendMessageWithObj(int msgType, Object obj) {
        Message msg = mainHandler.obtainMessage();
        
        msg.what = msgType;
        msg.obj = obj;
        mainHandler.sendMessage(msg);
    }
    
    private void sendMessageWithObjArg(int msgType, Object obj, int arg) {
        Message msg = mainHandler.obtainMessage();
        
        msg.what = msgType;
        msg.obj = obj;
        msg.arg1 = arg;
        mainHandler.sendMessage(msg);
    }
    
    private MainHandler mainHandler;

    /**
     * Builds a string of the given length from 0-9 and a-z, drawing each character with
     * SecureRandom; a length of zero or less appends nothing.
     */
    public String createRandomString(int length) {
        final String charSet = "0123456789abcdefghijklmnopqrstuvwxyz";
        int n = charSet.length();
        StringBuilder sb = new StringBuilder(length);

        for (; length-- > 0; )
            sb.append(charSet.charAt(random.nextInt(n)));
        return sb.toString();
    }
    
    private Map<String,String> channelConfigs;
    private String authHost;
    private String channelServerHost;
    private String gameServerClassName;
    private String startupParams;

    /**
     * Returns the host of the SDK auth URL, meaning the text after "://" up to the next ':' or
     * '/', so port and path are dropped. Returns null when there is no URL or no match.
     */
    public String getServerHost() {
        String url = SGUtil.getInstance().getAuthURL();
        
        if (url != null) {
            Matcher m = SGRegUtil.regMatch("://([^:/]+)", url);
            if (m != null)
                return m.group(1);
        }
        return null;
    }
    
    /**
     * Parses the query-style string ("key=value" pairs joined by "&") and installs the game server
     * named by gameServerClass, leaving the auth and channel hosts unchanged.
     */
    public boolean setStartupParams(String startupParams) {
        Map<String,String> cfgs = SGMiscUtil.convertQueryToMap(startupParams, "&");
        
        return setServerSuite(null, null, cfgs.get("gameServerClass"), startupParams);
    }
    
    /**
     * Changes the SDK server settings and the game server, but only before login (IDLE,
     * INITIALIZING or INITIALIZED). Hosts and location are written into the SDK's params through
     * reflection. Returns true only when a game server class was instantiated, though the startup
     * string is kept for restoreServerSuite either way.
     */
    public boolean setServerSuite(String authHost, String channelServerHost, String gameServerClassName, String startupParams) {
        boolean result = false;
        if (usrState == USRSTATE_INITIALIZED || usrState == USRSTATE_IDLE || usrState == USRSTATE_INITIALIZING) {
            Map<String,String> cfgs = SGMiscUtil.convertQueryToMap(startupParams, "&");
            
            try {
                String location = cfgs.get("location");
                // Reaches the private "developInfo" params of U8SDK on the SGUtil instance; a
                // failure is printed, and the game-server step below still runs.
                Field field = U8SDK.class.getDeclaredField("developInfo");
                field.setAccessible(true);
                SDKParams sdkParams = (SDKParams)field.get(SGUtil.getInstance());
                if (authHost != null && !authHost.trim().isEmpty()) {
                    // Only the host after "://" is swapped, so the scheme, port and path of the
                    // auth and analytics URLs are kept.
                    String url = sdkParams.getString("U8_AUTH_URL");
                    if (url != null)
                        sdkParams.put("U8_AUTH_URL", url.replaceFirst("://[^:/]+", "://" + authHost));
                    url = sdkParams.getString("U8_ANALYTICS_URL");
                    if (url != null)
                        sdkParams.put("U8_ANALYTICS_URL", url.replaceFirst("://[^:/]+", "://" + authHost));
                    this.authHost = authHost;
                }
                if (channelServerHost != null && !channelServerHost.trim().isEmpty()) {
                    sdkParams.put("U8_CHANNEL_SERVER_HOST", channelServerHost);
                    this.channelServerHost = channelServerHost;
                }
                if (location != null && !location.trim().isEmpty()) {
                    sdkParams.put("U8_LOCATION", location);
                }
                // Makes the user plugin reread the changed params.
                U8User.getInstance().updateParams();
            }
            catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (gameServerClassName != null && !gameServerClassName.trim().isEmpty()) {
                try {
                    // The class needs a no-argument constructor; any failure is printed and the
                    // result stays false.
                    SGGameServerInterface gameServer = (SGGameServerInterface)Class.forName(gameServerClassName).getDeclaredConstructor().newInstance();
                    // Products from the previous server are cleared and the client is told the
                    // list is empty; cfgs becomes the new server's params.
                    clearProducts();
                    setGameServer(gameServer, cfgs);
                    this.gameServerClassName = gameServerClassName;
                    result = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.startupParams = startupParams;
        }
        return result;
    }
    
    /**
     * Reapplies the last accepted hosts, game server class and startup string; hosts and class
     * never set are null and therefore skipped.
     */
    public void restoreServerSuite() {
        setServerSuite(authHost, channelServerHost, gameServerClassName, startupParams);
    }
    
    public USession getSession() {
        return session;
    }

    public UAccount getAccount() {
        return account;
    }
    
    public int getChannelID() {
        return SGUtil.getInstance().getCurrChannel();
    }
    
    public String getChannelName() {
        // Passes the method name as the cookie as well. Only a synchronous string answer is
        // returned, and anything else gives "?".
        String result = runExtMethod("getChannelName", "getChannelName");
        if (result.startsWith(EXTMETHOD_RET_PREFIX_STRING))
            return result.substring(EXTMETHOD_RET_PREFIX_STRING.length());
        else
            return "?";
    }
    
    public String getSubChannelName() {
        return subChannelName;
    }

    public int getAppID() {
        return SGUtil.getInstance().getAppID();
    }
    
    public String getAppKey() {
        return SGUtil.getInstance().getAppKey();
    }

    public Map<String,String> getChannelConfigs() {
        return channelConfigs;
    }

    public String getDeviceID() {
        return SGUtil.getInstance().getDeviceID();
    }
    
    public String getApkVersionName() {
        return SGUtil.getInstance().getApkVersionName();
    }
    
    public int getApkVersionCode() {
        return SGUtil.getInstance().getApkVersionCode();
    }
    
    /**
     * Valid only from INITIALIZED; true means the request was posted, not that login succeeded.
     */
    public boolean login() {
        if (usrState == USRSTATE_INITIALIZED) {
            sendMessageWithObj(1000, null);
            return true;
        }
        return false;
    }

    /**
     * Works like login but needs a non-blank recover token, which the 1000 handler passes to the
     * channel's recover call.
     */
    public boolean recover(String recoverToken) {
        if (usrState == USRSTATE_INITIALIZED && recoverToken != null && !recoverToken.trim().isEmpty()) {
            sendMessageWithObj(1000, recoverToken);
            return true;
        }
        return false;
    }
    
    /**
     * Parses the session's login extension through the user plugin; returns an empty map when
     * there is no session or extension.
     */
    public Map<String,String> getLoginExtensionMap() {
        if (session != null) {
            String loginExt = session.getLoginExtension();
            if (loginExt != null)
                return U8User.getInstance().loginResultToMap(loginExt);
        }
        return new HashMap<String,String>();
    }
    
    /**
     * Starts the game-server logout followed by the channel logout; returns false unless logged
     * into the game.
     */
    public boolean logout() {
        if (usrState == USRSTATE_LOGINEDGAME) {
            sendMessage(1006);
            return true;
        }
        return false;
    }
    
    /**
     * The job request methods share one rule: they post only when no job is running and game login
     * is done, and true only means the request was queued.
     */
    public boolean getPlayerDetails() {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessageWithObj(2014, null);
            return true;
        }
        return false;
    }

    /**
     * Packs the three strings with newlines for the 2016 handler. A null title or comment becomes
     * empty, while a null url refuses the request.
     */
    public boolean shareScreen(String url, String title, String comment) {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME && url != null) {
            if (title == null)
                title = "";
            if (comment == null)
                comment = "";
            sendMessageWithObj(2016, url + '\n' + title + '\n' + comment);
            return true;
        }
        return false;
    }
    
    public boolean startGame() {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessage(2008);
            return true;
        }
        return false;
    }

    public boolean stopGame() {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessage(2010);
            return true;
        }
        return false;
    }

    /**
     * The sort flag travels as arg1, 1 or 0.
     */
    public boolean getProducts(String filter, boolean sort) {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessageWithObjArg(2000, filter, (sort ? 1 : 0));
            return true;
        }
        return false;
    }
    
    public boolean getOrderInfoList(String filter) {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessageWithObj(2002, filter);
            return true;
        }
        return false;
    }

    public boolean getTreasureList(String filter) {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessageWithObj(2004, filter);
            return true;
        }
        return false;
    }
    
    public boolean incTreasure(String name, int count) {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessageWithObjArg(2006, name, count);
            return true;
        }
        return false;
    }

    /**
     * Bypasses the handler and the job state machine: the entry goes to the background log queue.
     * The result is false when the job or login check fails or the queue already holds 4096 jobs.
     */
    public boolean log(char logLevel, String key, int value, String msg) {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            return enqueueBgJob(76, new String[] { String.valueOf(logLevel), key, "" + value, msg, "false" });
        }
        return false;
    }

    public boolean getLogValue(String key, int value) {
        if (jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            sendMessageWithObjArg(2012, key, value);
            return true;
        }
        return false;
    }

    /**
     * Only products in the current list can be bought. A purchase still queued and not yet handled
     * is removed first, so only the latest request reaches the 3000 handler.
     */
    public boolean buyProduct(String productID, int buyNum, String treasureName) {
        if (payState == PAYSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME && products != null) {
            for (int i = 0; i < products.size(); i++) {
                UProduct product = products.get(i);
                if (product.getProductID().equals(productID)) {
                    UPurchase purchase = new UPurchase();
                    purchase.product = product;
                    purchase.treasure = treasureName;
                    mainHandler.removeMessages(3000);
                    sendMessageWithObjArg(3000, purchase, buyNum);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works only while logged into the game; returns null for an unknown ID.
     */
    public UProduct getProductByOrderID(String orderID) {
        if (usrState == USRSTATE_LOGINEDGAME) {
            UOrder order = orderMap.get(orderID);
            if (order != null)
                return order.getProduct();
        }
        return null;
    }
    
    /**
     * Resumes or re-reports a stored order by its state. "accepted" goes to PAID and is rechecked
     * at once, without resetting the round counter, so if the rounds were used up an unsettled
     * answer ends the checking there. "succeeded" goes to delivery, and final states are
     * re-reported through message 5. Any other state, or an unknown ID, returns false. The pay
     * state is changed and reported here before the message is posted.
     */
    public boolean getOrderState(String orderID) {
        if (payState == PAYSTATE_IDLE && jobState == JOBSTATE_IDLE && usrState == USRSTATE_LOGINEDGAME) {
            UOrder order = orderMap.get(orderID);
            if (order != null) {
                String state = order.getState();
                if (state != null) {
                    if (state.equals("accepted")) {
                        currentOrder = order;
                        payState = PAYSTATE_PAID;
                        client.onStateChange(STATE_TYPE_PAY, PAYSTATE_IDLE, payState, STATE_CHANGE_REASON_OP, OP_GETORDERSTATE, null);
                        sendMessage(3004);
                        return true;
                    }
                    else if (state.equals("succeeded")) {
                        currentOrder = order;
                        payState = PAYSTATE_ORDERSUCCEEDED;
                        client.onStateChange(STATE_TYPE_PAY, PAYSTATE_IDLE, payState, STATE_CHANGE_REASON_OP, OP_DLVORDER, null);
                        sendMessage(3006);
                        return true;
                    }
                    else if (state.equals("failed") || state.equals("cheated") || state.equals("delivered")) {
                        sendMessageWithObj(5, order);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Asks for the next product in pull mode, through base message 1.
     */
    public void wantProduct() {
        sendMessage(1);
    }
    
    public void wantOrderInfo() {
        sendMessage(3);
    }
    
    /**
     * Drops the cached list, so the next getProducts call goes to the server, and tells the client
     * the list is now empty.
     */
    public void clearProducts() {
        products = null;
        productIndex = 0;
        client.onProductBegin(0);
        client.onProductEnd();
    }
}
