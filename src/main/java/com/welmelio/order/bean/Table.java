package com.welmelio.order.bean;

import java.io.Serializable;

/**
 * 餐桌
 */
public class Table implements Serializable {
	private static final long serialVersionUID = 1L;
	int id;
	String num;
	boolean inUse;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
}
