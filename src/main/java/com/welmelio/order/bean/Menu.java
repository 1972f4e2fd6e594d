package com.welmelio.order.bean;

/**
 * 订单中的一行商品
 */
public class Menu {
	String menuName;
	String menuPrice;
	String amount;
	String menuUnit = "";
	String omId;

	public Menu() {
	}

	public Menu(String menuName, String menuPrice, String amount) {
		this.menuName = menuName;
		this.menuPrice = menuPrice;
		this.amount = amount;
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuPrice() {
		return menuPrice;
	}

	public void setMenuPrice(String menuPrice) {
		this.menuPrice = menuPrice;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMenuUnit() {
		return menuUnit;
	}

	public void setMenuUnit(String menuUnit) {
		this.menuUnit = menuUnit;
	}

	public String getOmId() {
		return omId;
	}

	public void setOmId(String omId) {
		this.omId = omId;
	}
}
