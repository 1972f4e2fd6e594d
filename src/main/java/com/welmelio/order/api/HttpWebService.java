/*
 * Builds request URLs for the ordering server's JSON endpoints and passes each one to
 * NetworkUtils.request. Every method follows the same steps: start from the one host, append a
 * path and query parameters, log the path, then call request(path), or request(path, body) when
 * values go in a form body. Some calls pass the response through getResult, which strips the
 * success envelope down to its data part; the rest return the reply text untouched. Login sets the
 * static NetworkUtils.JSESSIONID, which all calls share, to null before sending its request. The
 * class keeps no instance state, so one instance can serve any number of calls.
 */
package com.welmelio.order.api;

import android.text.TextUtils;
import android.util.Log;

import com.welmelio.order.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpWebService implements WebService {
	/**
	 * Log tag for every debug line here, which includes full request paths and raw JSON responses.
	 */
	private static final String TAG = "TAG";

	/**
	 * Both arguments are trimmed before encoding, so " abc " is sent as abc, and both must be
	 * non-null because trim is called on them. The fixed loginType of 2 is a third form field, and
	 * the reply comes back raw, not through getResult.
	 */
	@Override
	public String login(String userName, String password) {
		// 每次登录，把session设置为null
		NetworkUtils.JSESSIONID = null;
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/member/login.jhtml");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// 用户名和密码编码后放在POST表单中，不进URL
		return NetworkUtils.request(path, "userName=" + encode(userName.trim()) + "&password="
				+ encode(password.trim()) + "&loginType=" + 2);
	}

	/** 表单中的值按UTF-8编码 */
	private static String encode(String value) {
		// URLEncoder turns a space into + and reserved characters into %XX escapes of their UTF-8
		// bytes, so "a&b c" becomes a%26b+c and the value cannot split into extra form fields.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this fallback to the raw value is not
			// reached in practice.
			return value;
		}
	}

	@Override
	public String getOrderDetail(int orderID) {
		// The reply goes through getResult, so on success the caller gets only the data part.
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/detail.json");
		sb.append("?orderId=");
		sb.append(orderID);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return getResult(NetworkUtils.request(path));
	}

	@Override
	public String getFoodList(int categoryId, String keyWord) {
		// TextUtils.isEmpty is true for null and "", so either keyword skips encoding and is
		// appended as it is.
		if (!TextUtils.isEmpty(keyWord)) {
			// The keyword is encoded twice, so the second pass escapes the % and + of the first:
			// "a b" becomes a+b and then a%2Bb.
			keyWord = encode(encode(keyWord));
		}

		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/menu/detail/list.json");
		// Page size and shelf filter are fixed, so only category and keyword change from call to
		// call.
		sb.append("?pageSize=9999&isOnshelf=Y");
		sb.append("&category=");
		sb.append(categoryId);
		sb.append("&menuName=");
		sb.append(keyWord);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return getResult(NetworkUtils.request(path));
	}

	/**
	 * Unwraps the response envelope. The data value is returned as text only when ret and
	 * errorCode are both 0 and a data key exists; in every other case the input comes back
	 * unchanged. For example, {"ret":0,"errorCode":0,"data":[1]} yields [1], while a reply with
	 * ret 1 is returned whole, so callers see different shapes on success and on failure.
	 */
	private String getResult(String json) {
		try {
			// Null and empty input skip parsing and are returned as they came.
			if (json != null && !json.equals("")) {
				Log.d(TAG, json);
				JSONObject object = new JSONObject(json);
				// getInt throws JSONException when ret or errorCode is missing or not numeric, and
				// the catch below then leaves json as the original text.
				if (object.getInt("ret") == 0
						&& object.getInt("errorCode") == 0
						&& object.has("data")) {
					json = object.getString("data");
				}
			}
		} catch (JSONException e) {
			// Parse errors are only logged, never rethrown, so text that is not JSON reaches the
			// caller as it was.
			e.printStackTrace();
			Log.d(TAG, "json error:" + e.getMessage());
		}
		return json;
	}

	@Override
	public String getProductDetail(int id) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/menu/detail.json");
		sb.append("?id=");
		sb.append(id);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return getResult(NetworkUtils.request(path));
	}

	@Override
	public String getOrders(int currentPage, Integer orderStatus) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/list.json");
		sb.append("?currentPage=");
		sb.append(currentPage);
		// A null status leaves the filter out: page 2 with null gives ?currentPage=2, and with 3
		// it gives ?currentPage=2&orderStatus=3.
		if (orderStatus != null) {
			sb.append("&orderStatus=" + orderStatus);
		}
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return getResult(NetworkUtils.request(path));
	}

	@Override
	public String printOrder(int orderID) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/print.json");
		sb.append("?id=");
		sb.append(orderID);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// The reply is returned raw, without getResult, so the caller must read the ret and
		// errorCode envelope itself.
		return NetworkUtils.request(path);
	}

	@Override
	public String retrievOrderMenus(int orderId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/menu/list.json");
		sb.append("?orderId=");
		sb.append(orderId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String manageOrder(int orderID, String action) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/status/update.json");
		sb.append("?orderId=");
		sb.append(orderID);
		sb.append("&action=");
		// The action string goes into the query as given; checkoutOrder uses this same endpoint
		// with action complete.
		sb.append(action);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String getDispatch() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/deliverymain/list.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// The delivery list is unwrapped by getResult, like the other list queries in this class.
		return getResult(NetworkUtils.request(path));
	}

	/*
	 * orderId - 订单ID deliveryManId - 配送员ID
	 */
	@Override
	public String dispatchOrder(int orderID, int dispatchId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/delivery.json");
		sb.append("?orderId=");
		sb.append(orderID);
		sb.append("&deliveryManId=");
		sb.append(dispatchId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String getTableList() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/shop/table/list.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return getResult(NetworkUtils.request(path));
	}

	@Override
	public String huantai(int from, int to) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/table/change.json");
		sb.append("?fromTable=");
		// The from and to arguments go out as fromTable and toTable, in that order.
		sb.append(from);
		sb.append("&toTable=");
		sb.append(to);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String submitOrder(String order) {
		// The order text is encoded as a single value, so any & or = inside it stays part of the
		// one order field.
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/submit.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// 上送的参数需要键值对形式
		return NetworkUtils.request(path, "order=" + encode(order));
	}

	@Override
	public String submitOrderModify(String order) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/modify/submit.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// Same body shape as submitOrder, sent to the modify path instead.
		return NetworkUtils.request(path, "order=" + encode(order));
	}

	@Override
	public String getCurrentVersion() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		// The act=order parameter is fixed, which sets this query apart from
		// getCurrentVersion(String).
		sb.append("/app/version/retrieve.json?act=order");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String getTableOrder(int tableId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/table/order/id.json?tableId=").append(tableId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// Returned raw, so the caller parses the full reply to find the order for the table.
		return NetworkUtils.request(path);
	}

	@Override
	public String releaseTable(int tableId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/table/release.json?tableId=").append(tableId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String getProductType() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/menu/category/list.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// The category list is unwrapped by getResult.
		return getResult(NetworkUtils.request(path));
	}

	@Override
	public String queryOrderSetting(int orderType) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/setting.json?orderType=").append(orderType);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// The order-setting reply is unwrapped by getResult.
		return getResult(NetworkUtils.request(path));
	}

	@Override
	public String getTableOrderMenus(int tableId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/table/menu/list.json?tableId=").append(tableId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String nianquan(String password) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/password/check.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// Unlike login, the password is encoded without trimming, so surrounding spaces are sent
		// as +.
		return NetworkUtils.request(path, "password=" + encode(password));
	}
	
	/************************************
	 * 自助餐厅（排队）
	 ***********************************/
	@Override
	public String queryQueueSeatList() {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/queue/seat/list.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String queryQueueCurrentNumber(String seat) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		// The seat string is concatenated into the query as given.
		sb.append("/app/queue/current/number.json?seat=" + seat);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String queryQueueNumberList(String currentPage, String queueStatus, String categoryId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/queue/number/list.json");
		// All three string arguments are inserted into the query as given, in this order.
		sb.append("?currentPage=" + currentPage);
		sb.append("&queueStatus=" + queueStatus);
		sb.append("&categoryId=" + categoryId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String queryNextQueueNumber(String categoryId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/queue/number/next.json");
		sb.append("?categoryId=" + categoryId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String queryQueueNumberDetail(int id) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/queue/number/detail.json");
		sb.append("?id=" + id);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String updateQueueNumberStatus(int id, int status) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/queue/number/status/update.json");
		// The id and status are sent as plain integers; the reply is returned raw.
		sb.append("?id=" + id);
		sb.append("&status=" + status);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String checkOrderQR(int id, String token, String act) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/password/qr/check.json");
		// The id, token and act values are appended in this order, each without encoding.
		sb.append("?id=" + id);
		sb.append("&token=" + token);
		sb.append("&act=" + act);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String checkAccountAuth(String authId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/account/auth/check.json?authId=");
		sb.append(authId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// Unlike the other account and queue calls, this reply goes through getResult.
		return getResult(NetworkUtils.request(path));
		
	}
	
	@Override
	public String retrieveWechatPayQr(int orderId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/pay/wechat/qr.json");
		sb.append("?id=" + orderId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String retrievCustomer(String customerId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/customer/detail/bytelephone.json");
		// The customerId argument is sent under the parameter name t.
		sb.append("?t=" + customerId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String getOrderCheckoutDetail(int orderID) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/checkout/detail.json");
		sb.append("?id=" + orderID);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String checkoutOrder(int orderId, String couponId, String remainValue, String remainScore, Double discountValue, Integer checkoutType) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/status/update.json");
		sb.append("?orderId=" + orderId);
		// Same status-update endpoint as manageOrder, with action fixed to complete and
		// orderCheckout=Y added.
		sb.append("&action="+"complete");
		sb.append("&orderCheckout=Y");
		
		// Each optional argument is appended only when non-null, in this fixed order. For example,
		// orderId 7 with only couponId "5" gives
		// ?orderId=7&action=complete&orderCheckout=Y&customerCouponId=5.
		if (checkoutType != null) {
			sb.append("&checkoutType=").append(checkoutType);
		}
		if (couponId != null) {
			sb.append("&customerCouponId=").append(couponId);
		}
		if (remainValue != null) {
			sb.append("&remainValuePay=").append(remainValue);
		}
		if (remainScore != null) {
			sb.append("&remainScorePay=").append(remainScore);
		}
		if (discountValue != null) {
			// StringBuffer writes the Double with Double.toString, so 10 becomes 10.0 and 2.5
			// stays 2.5.
			sb.append("&discountValue=").append(discountValue);
		}
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String setCouponConsumed(int id) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/coupon/consumed/set.json");
		// The coupon id goes in the query and the reply is returned raw.
		sb.append("?id=" + id);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}

	@Override
	public String setOrderTable(int orderId, int tableId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/table/set.json");
		sb.append("?orderId=" + orderId);
		// The order and table ids go into the query in this order.
		sb.append("&tableId=" + tableId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String changeOrderCustomer(int oId, int cId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/customer/change.json");
		sb.append("?id=" + oId);
		// The order id is sent as id and the customer id as customerId.
		sb.append("&customerId=" + cId);
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		return NetworkUtils.request(path);
	}
	
	@Override
	public String saveBackOrderReason(String backId, String reason) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		sb.append("/app/order/backlog/reason.json");
		String path = sb.toString();
		Log.d(TAG, "path=" + path);
		// Only reason is encoded; backId goes into the form body as given.
		return NetworkUtils.request(path, "backId=" + backId + "&reason=" + encode(reason)); 
	}

	@Override
	public String getCurrentVersion(String appId) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://app.ordering.example");
		// The appId is appended to a different path prefix with a .jhtml suffix, and unlike the
		// other methods this one logs nothing.
		sb.append("/customer/app/version/retrieve.jhtml?id=").append(appId);
		String path = sb.toString();
		return NetworkUtils.request(path);

	}

}
