/*
 * Returns a new HttpWebService on every call, with no cached instance.
 */
package com.welmelio.order.api;

public final class WebServiceFactory {
	private WebServiceFactory() {
	}

	public static WebService getWebService() {
		return new HttpWebService();
	}
}
