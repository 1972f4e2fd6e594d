/*
 * Serializable order record that keeps nearly every value as a string, including numeric codes;
 * getStatus and getType turn those codes into display labels, while getStatusInt and getTypeInt
 * parse them as integers. Most string fields start empty, but num, status, deliveryStatus,
 * preserveTime, consumeTime and peopleCount start null.
 */
package com.welmelio.order.bean;

import java.io.Serializable;

/**
 * 
 * 订单实体
 */
public class Order implements Serializable {
	/**
	 * A fixed serial version keeps compatible field changes from breaking deserialization of
	 * earlier streams.
	 */
	private static final long serialVersionUID = 1L;
	int id;
	
	
	String table = "";
	String total = "";
	String num;
	String price = "";
	/**
	 * Raw order-type code; getType maps "0" to "3" onto labels, and any other value, including the
	 * initial empty string, yields an empty label.
	 */
	String type = "";


	/**
	 * Raw status code, null until set; read it through getStatus for a label or getStatusInt for
	 * the number.
	 */
	String status;
	/**
	 * Delivery sub-status, consulted only when status is "4".
	 */
	String deliveryStatus;
	String payType = "";
	String name = "";
	String phone = "";
	String addr = "";
	
	String totalAmount = "";
	String takeoutFeeName = "";
	String payAmount = "";
	String comments = "";
	String shopName = "";
	String needNameField = "";
	String nameFieldName = "";
	String needPhoneField = "";
	String needAddrField = "";
//	自定义电话字段名
	String phoneFieldName = "";
	String addrFieldName = "";

	
	
	String preserveTime;
	String consumeTime;
	String peopleCount;
	
	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPeopleCount() {
		return peopleCount;
	}

	public void setPeopleCount(String peopleCount) {
		this.peopleCount = peopleCount;
	}

	public String getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(String deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public String getTakeoutFeeName() {
		return takeoutFeeName;
	}

	public void setTakeoutFeeName(String takeoutFeeName) {
		this.takeoutFeeName = takeoutFeeName;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getPayAmount() {
		return payAmount;
	}

	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getNameFieldName() {
		return nameFieldName;
	}

	public void setNameFieldName(String nameFieldName) {
		this.nameFieldName = nameFieldName;
	}

	public String getPhoneFieldName() {
		return phoneFieldName;
	}

	public void setPhoneFieldName(String phoneFieldName) {
		this.phoneFieldName = phoneFieldName;
	}

	public String getAddrFieldName() {
		return addrFieldName;
	}

	public void setAddrFieldName(String addrFieldName) {
		this.addrFieldName = addrFieldName;
	}

	public String getNeedNameField() {
		return needNameField;
	}

	public void setNeedNameField(String needNameField) {
		this.needNameField = needNameField;
	}

	public String getNeedPhoneField() {
		return needPhoneField;
	}

	public void setNeedPhoneField(String needPhoneField) {
		this.needPhoneField = needPhoneField;
	}

	public String getNeedAddrField() {
		return needAddrField;
	}

	public void setNeedAddrField(String needAddrField) {
		this.needAddrField = needAddrField;
	}

	public int getId() {
		return id;
	}
	/**
	 * Parses the raw type code, so the initial empty type or a non-numeric one throws
	 * NumberFormatException; for example "2" gives 2.
	 */
	public int getTypeInt() {
		return Integer.parseInt(type);
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Parses the raw status code; a null status (the initial value) or a non-numeric one throws
	 * NumberFormatException.
	 */
	public int getStatusInt() {
		return Integer.parseInt(status);
	}
	/**
	 * Maps the status code to a label: "0" unconfirmed, "1" confirmed, "2" invalid, "3" deleted,
	 * "5" completed; null or any other code gives an empty string.
	 */
	public String getStatus() {
		String result = "";
		if (status == null) {
			return result;
		}
		switch (status) {
		case "0":
			result = "未确认";
			break;
		case "1":
			result = "已确认";
			break;
		case "2":
			result = "已无效";
			break;
		case "3":
			result = "已删除";
			break;
		case "4":
			// Status "4" depends on deliveryStatus: "1" delivered, "2" delivery failed, and "0",
			// null or anything else shows as in delivery.
			result = "0".equals(deliveryStatus) ? "配送中" : "1".equals(deliveryStatus) ? "配送成功" : "2".equals(deliveryStatus) ? "配送失败" : "配送中";
			break;
		case "5":
			result = "已完成";
			break;
		default:
			break;
		}
		return result;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Maps the type code to a label: "0" delivery order, "1" in-store order, "2" delivery
	 * reservation, "3" in-store reservation; null or other codes give an empty string.
	 */
	public String getType() {
		String typeStr = "";
		if (type == null) {
			return typeStr;
		}
		switch (type) {
		case "0":
			typeStr = "外送下单";
			break;
		case "1":
			typeStr = "店内下单";
			break;
		case "2":
			typeStr = "外送预定";
			break;
		case "3":
			typeStr = "店用预定";
			break;

		default:
			break;
		}
		return typeStr;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getPreserveTime() {
		return preserveTime;
	}

	public void setPreserveTime(String preserveTime) {
		this.preserveTime = preserveTime;
	}

	public String getConsumeTime() {
		return consumeTime;
	}

	public void setConsumeTime(String consumeTime) {
		this.consumeTime = consumeTime;
	}
	
}
