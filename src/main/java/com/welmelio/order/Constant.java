/*
 * Gathers app-wide constants: base web and image addresses, string keys for stored or passed
 * values, and integer codes for order types, statuses, requests and table modes. Each is a
 * compile-time constant, so other classes inline the value and must be recompiled after a change.
 */
package com.welmelio.order;

public class Constant {

	public static final String WEB_SITE = "http://app.shop.example"; //替换为自己的网站

	public static final String IMG_RES_URL = "http://img.res.shop.example"; //图片存放

	//持久化数据的key
	public static final String KEY_SWITCH_ACCOUNT = "key_switch_account"; //切换账号
	public static final String KEY_AUTO_LOGIN = "key_auto_login"; //自动登录
	public static final String KEY_REMEMBER_ME = "key_remember_me"; //记住密码
	public static final String KEY_USER = "key_user"; //用户名
	public static final String KEY_PWD  = "key_pwd"; //密码
	public static final String KEY_ORDER = "key_order"; //订单
	public static final String KEY_MSG = "key_msg"; //警告信息
	public static final String KEY_ORDER_ID = "key_order_id"; //订单id
	public static final String KEY_KAITAI_TABLE = "key_kaitai_table"; //开台餐桌
	public static final String KEY_ORDER_MARKER = "key_order_marker"; //订单tab的tag
	public static final String KEY_JSESSION_ID = "key_session_id"; //会话id
	public static final String KEY_GOOD_ID = "key_good_id"; //商品id
	public static final String KEY_SELECTED_FOOD = "key_selected_food"; //选择商品
	public static final String MAIN_PAGE_TAB = "main_page_tab";
	public static final String KEY_MODIFY_MENUS = "key_modify_menus";
	public static final String KEY_HUANTAI = "key_huantai";




	public static final String GOODS_LIST_STYLE = "goods_list_style";

	/**
	 * The four order-type codes run from 0 to 3 with no gaps, so each value maps to exactly one
	 * type.
	 */
	public static final int ORDER_TYPE_TAKEOUT = 0; //外卖
	public static final int ORDER_TYPE_SHOP = 1; //堂食
	public static final int ORDER_TYPE_TAKEOUT_BOOK = 2; //外卖预订
	public static final int ORDER_TYPE_SHOP_BOOK = 3;  //堂食预订
	public static final String YES = "Y";
	public static final String NO = "N";
	
	/**
	 * Status codes 0 through 5 are all distinct, so a single int field can hold any of these
	 * states without ambiguity.
	 */
	public static final int STATUS_NOT_CHECKED = 0; //未审核的状态
	public static final int STATUS_HAVE_CHECKED = 1; //已审核的状态(审核返回类型)
	public static final int STATUS_DISABLED = 2; //停用返回类型
	public static final int STATUS_DELETED = 3; //删除返回类型
	
	public static final int STATUS_SENT = 4; //送出状态
	public static final int STATUS_COMPLETE = 5; //完成状态


	
	/**
	 * The request codes 1 to 5 are distinct from each other but share values with the table-mode
	 * codes below.
	 */
	public static final int REQUEST_ORDER_MANAGE = 1;
	public static final int REQUEST_PRE_TABLE = 2; //调用餐桌界面代码(预订)
	public static final int REQUEST_NEW_TABLE = 3;  //调用餐桌界面代码(新开台)
	public static final int REQUEST_JIEZHANG_TABLE = 4; //结账餐桌的界面代码
	public static final int REQUEST_GOOD_MANAGE = 5;
	/**
	 * The table modes use 0, 1, 3 and 4; none of them takes 2, so code that compares modes must
	 * not assume the values are consecutive.
	 */
	public static final int PRE_TABLE = 0; //预订
	public static final int NEW_TABLE = 1;  //开台
	public static final int SET_TABLE = 4; //设置餐桌
	public static final int JIEZHANG_TABLE = 3; //结账餐桌
}
