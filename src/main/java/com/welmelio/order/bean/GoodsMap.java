/*
 * Holds goods in insertion order, plus a sparse index from each good's id to its list position;
 * values returns the live list.
 */
package com.welmelio.order.bean;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class GoodsMap {
	private List<Good> data = new ArrayList<Good>();
	private SparseIntArray dataIndex = new SparseIntArray();

	public GoodsMap() {
		
	}

	public void put(Good good){
		// A repeated id points the index at the new entry, and the earlier good stays in the list.
		dataIndex.put(good.getId(), data.size());
		data.add(good);
	}
	
	public void clear(){
		data.clear();
		dataIndex.clear();

	}

	public List<Good> values() {
		return data;
	}
}
