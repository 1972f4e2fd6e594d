/*
 * Declares every call the app makes to the ordering server; each returns the server's reply as a
 * String. HttpWebService builds these requests and WebServiceFactory hands one out. Whether a
 * reply is the full envelope or only its data part depends on how each call is implemented, so
 * callers must parse each one accordingly.
 */
package com.welmelio.order.api;

public interface WebService {
	String login(String userName, String password);

	String getOrderDetail(int orderID);

	String getFoodList(int categoryId, String keyWord);

	String getProductDetail(int productID);

	/**
	 * A null orderStatus means no status filter is sent.
	 */
	String getOrders(int currentPage, Integer orderStatus);

	String printOrder(int orderID);

	String retrievOrderMenus(int orderId);

	String manageOrder(int orderID, String action);

	String getDispatch();

	String dispatchOrder(int orderID, int dispatchId);

	String getTableList();

	String huantai(int from, int to);

	String submitOrder(String order);

	String submitOrderModify(String order);

	String getCurrentVersion();

	/* 根据餐桌id查找orderID */
	String getTableOrder(int tableId);

	/* 释放餐桌 */
	String releaseTable(int tableId);

	String getProductType();

	String queryOrderSetting(int orderType);

	String getTableOrderMenus(int tableId);

	String nianquan(String password);
	
	String queryQueueSeatList();
	
	String queryQueueCurrentNumber(String seat);
	
	String queryQueueNumberList(String currentPage, String queueStatus, String categoryId);
	
	String queryNextQueueNumber(String categoryId);
	
	String queryQueueNumberDetail(int id);
	
	String updateQueueNumberStatus(int id, int status);
	
	String checkOrderQR(int id, String token, String act);
	
	String checkAccountAuth(String authId);
	
	String retrieveWechatPayQr(int orderId);
	
	String retrievCustomer(String customerId);
	
	String getOrderCheckoutDetail(int orderID);

	/**
	 * The boxed and String arguments are optional, and null ones are left out of the request.
	 */
	String checkoutOrder(int orderId, String couponId, String remainValue, String remainScore, Double discountValue, Integer checkoutType);
	
	String setCouponConsumed(int id);
	
	String setOrderTable(int orderId, int tableId);
	
	String changeOrderCustomer(int oId, int cId);
	
	String saveBackOrderReason(String backId, String reason);

	String getCurrentVersion(String appId);

}
