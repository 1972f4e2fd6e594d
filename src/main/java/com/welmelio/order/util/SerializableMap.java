/*
 * Wraps a Map in a Serializable holder; serializing it works only if the map and its entries are
 * serializable.
 */
package com.welmelio.order.util;

import java.io.Serializable;
import java.util.Map;

/**
 * 用于在Intent中传递Map
 */
public class SerializableMap implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<Object, Object> map;

	public Map<Object, Object> getMap() {
		return map;
	}

	public void setMap(Map<Object, Object> map) {
		this.map = map;
	}
}
