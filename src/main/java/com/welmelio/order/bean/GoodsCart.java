package com.welmelio.order.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 购物车中的一行：一种商品及其所选属性，同商品同属性的行合并
 */
public class GoodsCart implements Serializable {
	private static final long serialVersionUID = 1L;
	private static long nextDataId = 1;

	String name;
	int id;
	double price;
	String unit;
	int count = 1;
	Integer omId;
	long dataId;
	List<GoodsProperty> selectedProperties = new ArrayList<GoodsProperty>();

	public GoodsCart(String name, int id, double price, String unit) {
		this.name = name;
		this.id = id;
		this.price = price;
		this.unit = unit;
		synchronized (GoodsCart.class) {
			dataId = nextDataId++;
		}
	}

	public int getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Integer getOmId() {
		return omId;
	}

	public void setOmId(Integer omId) {
		this.omId = omId;
	}

	public long getDataId() {
		return dataId;
	}

	public List<GoodsProperty> getSelectedProperties() {
		return selectedProperties;
	}

	public void addProperty(int id, String name, String value, double price) {
		selectedProperties.add(new GoodsProperty(id, name, value, price));
	}

	public void removeProperty(int id) {
		for (int i = selectedProperties.size() - 1; i >= 0; i--) {
			if (selectedProperties.get(i).id == id) {
				selectedProperties.remove(i);
			}
		}
	}

	/** 单价：商品价格加所选属性的价格 */
	public double getTotalPrice() {
		double total = price;
		for (GoodsProperty p : selectedProperties) {
			total += p.price;
		}
		return total;
	}

	/** 商品名加所选属性值 */
	public String getFinalName() {
		StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < selectedProperties.size(); i++) {
			sb.append(i == 0 ? "(" : ",").append(selectedProperties.get(i).value);
		}
		return selectedProperties.isEmpty() ? sb.toString() : sb.append(")").toString();
	}

	/** 商品id与所选属性id组成的合并键，与属性的选择顺序无关 */
	public String getDataKey() {
		List<Integer> ids = new ArrayList<Integer>();
		for (GoodsProperty p : selectedProperties) {
			ids.add(p.id);
		}
		java.util.Collections.sort(ids);
		return id + ":" + ids;
	}

	public static class GoodsProperty implements Serializable {
		private static final long serialVersionUID = 1L;
		int id;
		String name;
		String value;
		double price;

		GoodsProperty(int id, String name, String value, double price) {
			this.id = id;
			this.name = name;
			this.value = value;
			this.price = price;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public double getPrice() {
			return price;
		}
	}
}
