package com.obroren.web.net;

/**
 * Receives the response of an asynchronous request.
 */
public interface ResponseReceiver {
	/**
	 * Failures arrive here too, as a Response with an error status.
	 */
	void responseReceive(Response response);
}
