package com.welmelio.order.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 商品，按id判断相等；图片只留在内存中，不随Parcel传递
 */
public class Good implements Parcelable {
	int id;
	String name;
	String price;
	String unit;
	String path;
	String shopName;
	String category;
	int amount;
	boolean checked;
	Bitmap bitmap;

	public Good() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Good && ((Good) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/** 搜索提示中显示的文字 */
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(price);
		dest.writeString(unit);
		dest.writeString(path);
		dest.writeInt(amount);
		dest.writeInt(checked ? 1 : 0);
	}

	public static final Parcelable.Creator<Good> CREATOR = new Parcelable.Creator<Good>() {
		@Override
		public Good createFromParcel(Parcel in) {
			Good good = new Good();
			good.id = in.readInt();
			good.name = in.readString();
			good.price = in.readString();
			good.unit = in.readString();
			good.path = in.readString();
			good.amount = in.readInt();
			good.checked = in.readInt() == 1;
			return good;
		}

		@Override
		public Good[] newArray(int size) {
			return new Good[size];
		}
	};
}
