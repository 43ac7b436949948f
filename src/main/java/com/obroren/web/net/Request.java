/*
 * Sends an HTTP GET, or a POST when form data is set, for a file path resolved against a base URL,
 * with optional extra headers, and wraps the outcome in a Response. Every public send runs on a
 * RetryThread, which repeats sendRequest after a pause while the result is a communication failure
 * and then hands one result to a ResponseReceiver. Synchronous calls block on a ResponseListener
 * bounded by the timeout. Asynchronous calls with a nonzero timeout schedule a MonitorTimerTask
 * that forces a timeout result and disconnects. The open connection lives in one instance field
 * shared by every send made through the same Request.
 */
package com.obroren.web.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class makes a jsp request to the server based on
 * the parameters passed in.
 *
 **/


public class Request {

	/**
	 * Times are in milliseconds: the pause between attempts and the overall timeout.
	 * DEFAULT_MAX_RETRY counts total attempts, not extra retries.
	 */
	static final int	DEFAULT_TIME_INTERVAL 	= 10000;
	public static final int	DEFAULT_MAX_RETRY 		= 4;
	public 	static final int	DEFAULT_TIMEOUT 				= 90000;
	// one daemon thread watches the time-outs of all async sends
	private static final Timer	MONITOR_TIMER 	= new Timer(true);
	
	/**
	 * A null value means a GET; otherwise the string is posted as the body.
	 */
	private String			data 					= null;
	private String			file					= null;
	/**
	 * Extra request headers. Keys and values must be Strings because sendRequest casts both, and
	 * the key CodeBase is never sent.
	 */
	private Hashtable		params					= null; 
	/**
	 * Set on each attempt and cleared by disconnectURL, so it holds the most recently opened
	 * connection of this Request.
	 */
	private HttpURLConnection connection 			= null;	
	
	/**
	 * Receiver for the synchronous sends: the retry thread stores its result here and wakes the
	 * caller blocked in getResponse.
	 */
	private class ResponseListener implements ResponseReceiver 
	{
		private Response res 		= null;
		private int timeout			= 0;
		public ResponseListener(int timeout)
		{
			this.timeout	= timeout;
		}
		
		synchronized public void responseReceive(Response response) 
		{
			Debug.print("ResponseListener Receive response....");
			res 	= response;
			notifyAll();  // suppose only 1
		}
		
		synchronized public Response getResponse()
		{
			// With a nonzero timeout, any wait that ends with no response becomes an HTTP timeout
			// response, so the caller waits about one timeout at most. A timeout of 0 waits until
			// a response arrives.
			while (res == null) 
			{
				try 
				{
					Debug.print("Waiting for response with timeout...." + timeout);
					if (timeout != 0)
					{
					    wait(timeout);
					}
					else
					{
					    wait();
					}
				}
				catch (InterruptedException e)
				{
					// handle InterruptedException.
					Debug.print("getResponse(): " + e.getMessage()+"\n");
					// An interrupt restarts the wait and skips the timeout check, so each
					// interrupt can add up to another full timeout.
					continue;
				}
				catch (Exception e)
				{
					if (res == null)
					{
						res = new Response(Request.this, Response.FATAL_COMM_ERROR, e);
					}
				}
				
			    if ((res == null) && (timeout != 0))
				{
					// timed out without a response
					Debug.print("http timeout in getResponse()");
					res = constructHTTPTimeoutResponse();
				}
			}
			Debug.print("return getResponse from ResponseListener. res status: " + res.getStatus() + "\nreq page: "+ Request.this.file);
			return res;
		}
	}
	/**
	 * Runs once on the shared timer after an asynchronous send's timeout, and acts only if the
	 * retry thread is still running.
	 */
	private class MonitorTimerTask extends TimerTask
	{
		RetryThread retryThread = null;
		Request request	= null;
		public MonitorTimerTask(RetryThread thread, Request req)
		{
			retryThread = thread;
			request		= req;
		}
		public void run()
		{
			//clean up retry thread.			
			if (retryThread != null && retryThread.isAlive()) {
				//clean up
				Debug.print("Request: MonitorTimerTask: run(): cleaning retryThread...");
				try {
				    // cleanUp runs first so the receiver gets a result, either the last attempt's
				    // failure or a new timeout response. The retry thread's finally then finds
				    // resReceiverCalled set and does not call the receiver again. Interrupting
				    // stops a pending pause, and disconnecting closes the open connection.
				    retryThread.cleanUp();
					retryThread.interrupt();
					retryThread 	= null;
					request.disconnectURL();
				}
				catch (Exception e){
				}
				Debug.print("Request: MonitorTimerTask: run(): retryThread stopped");				
			}
		}
	}
	
	private static class RetryThread extends Thread
	{
		private ResponseReceiver 	rr 						= null;
		private int timeInterval 	= 0;
		private URL target			= null;
		/**
		 * Attempts left, starting at maxRetry.
		 */
		private int count			= 1;
		private Response res 		= null;
		/**
		 * Makes sure the receiver is called at most once, whether from run's finally or from
		 * cleanUp. Both test and set this flag while holding this thread's monitor.
		 */
		private  boolean resReceiverCalled = false;
		final private Request owner;
		
		public RetryThread(Request r, URL target, ResponseReceiver rr, int timeInterval, int maxRetry)
		{
			super();
			owner = r;
			this.rr 			= rr; 
			this.timeInterval	= timeInterval;
			this.target			= target;
			this.count 			= maxRetry;
		}
		public void run()
		{
			try {
				// With maxRetry 3 and every attempt failing to connect, the counts run 3 to 2 with
				// a sleep, then 2 to 1 with a sleep, and the third attempt breaks out at count 1.
				// That makes three attempts with two pauses. Any other status, such as a security
				// error or any HTTP code, ends the loop at once.
				while (this.count>0)
				{
					res 	= owner.sendRequest(this.target);
					if ((res.getStatus() == Response.FATAL_COMM_ERROR) && (this.count!=1) )
					{
						this.count--;
						Thread.currentThread().sleep(this.timeInterval);						
					}
					else
					{
						break;
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt lands in the pause between attempts, and it comes from
				// sendWithRetry after its wait ended or from the monitor task.
				if (res == null)
				{
					res = owner.constructHTTPTimeoutResponse();
				}
				Debug.print("retry thread interrupted.");
			}
			catch (Exception e)
			{
				// Unchecked failures inside sendRequest, such as a non-String header or a non-HTTP
				// URL failing a cast, become a communication-error response.
				if (res == null)
				{
					res = new Response(owner, Response.FATAL_COMM_ERROR, e);
				}
			}
			finally{
				synchronized (this) {
					if (!resReceiverCalled)	rr.responseReceive(res);
					resReceiverCalled = true;
				}
			}

		}
		/**
		 * Synchronized on the same monitor as run's finally block, so the two cannot both deliver
		 * a result.
		 */
		public synchronized void cleanUp()
		{
			Debug.print("Retrythread: cleanUp");
			if (res == null)
			{
				res 	= owner.constructHTTPTimeoutResponse();
				Debug.print("construct timeout error and call responseReceive");				
			}
			if (!resReceiverCalled)	rr.responseReceive(res);	
			resReceiverCalled = true;
			Debug.print("before end cleanUp");
		}
	}

	/**
	 * Constructor for Request.
	 *
	 * @param file the name of the file on the server to use
	 * @param params the request headers to pass
	 * @param data the form data to post, or null for a GET request
	 **/
	public Request(String file, Hashtable params, String data) {
		this.file = file;
		this.params = params;
		this.data = data;
	}

	/**
	 * Without data the request is a GET.
	 */
	public Request(String file, Hashtable params) {
		this(file, params, null);
	}
	
	/**
	 * The header table is created on first use. Hashtable rejects null keys and values.
	 */
	public void addHeader(Object key, Object value)
	{
		if (this.params == null)
		{
			this.params = new Hashtable();
		}
		this.params.put(key,value);
	}
	public Object removeHeader(Object key)
	{
		return (this.params == null) ? null : this.params.remove(key);
	}
	public Object getHeader(Object key)
	{
		return (this.params == null) ? null : this.params.get(key);
	}	
	
	///////////////////////////////////////////////////////////////////////////////
	// send with retry sync
	///////////////////////////////////////////////////////////////////////////////
			
	public Response sendWithRetry(URL target){
		// Uses 10 s pauses, 4 attempts and a 90 s wait.
		return sendWithRetry(target,	this.DEFAULT_TIME_INTERVAL, this.DEFAULT_MAX_RETRY,this.DEFAULT_TIMEOUT);	
	}
	public Response sendWithRetry(URL target, int timeInterval, int maxRetry){
		return sendWithRetry(target, timeInterval, maxRetry, this.DEFAULT_TIMEOUT);
	}	
	public Response sendWithRetry(URL target, int timeout){
		return sendWithRetry(target, this.DEFAULT_TIME_INTERVAL, this.DEFAULT_MAX_RETRY, timeout);
	}		
	/**
	 * Here the timeout bounds only the caller's wait. When it elapses the caller gets a timeout
	 * response, and no disconnect is made on this path. timeInterval and timeout may be 0, but
	 * maxRetry must be at least 1.
	 */
	public Response sendWithRetry(URL target, int timeInterval, int maxRetry, int timeout){
		// Since it is sync method, there is no need for monitor thread.
		if (target == null || timeInterval <0 || maxRetry <=0 || timeout <0)
		{
			Debug.print("Invalid parameters.");
			throw new IllegalArgumentException("Invalid parameters: target, timeInterval, maxRetry or timeout");				
		}
		ResponseListener listener = new ResponseListener(timeout);
		RetryThread retryThr = new RetryThread( this, target, listener, timeInterval, maxRetry);
		retryThr.start();
		// call wait for timeout
		Response r  = listener.getResponse();

		// clean up retry thread if it is still alive after get response.
		if (retryThr != null && retryThr.isAlive()) {
			//clean up
			Debug.print("Request:sendWithRetry: cleaning retryThr after get response...");

			try {
				retryThr.interrupt();
			}
			catch (Exception e){
			}

		}
		Debug.print("returning response with status code: " + r.getStatus());
		return r;
	}

	///////////////////////////////////////////////////////////////////////////////
	// send with retry ASYNC
	///////////////////////////////////////////////////////////////////////////////
	public void sendWithRetry(URL target, ResponseReceiver rr)
	{
		sendWithRetry(target,	rr, this.DEFAULT_TIME_INTERVAL, this.DEFAULT_MAX_RETRY,this.DEFAULT_TIMEOUT);	
	}	
	public void sendWithRetry(URL target, ResponseReceiver rr, int timeout)
	{
		sendWithRetry(target,	rr, this.DEFAULT_TIME_INTERVAL, this.DEFAULT_MAX_RETRY, timeout);
	}
	public void sendWithRetry(URL target, ResponseReceiver rr, int timeInterval, int maxRetry)
	{
		sendWithRetry(target, rr, timeInterval, maxRetry, this.DEFAULT_TIMEOUT);
	}
	
	// timeout = 0 will not monitor the connection but wait forever.
	public void sendWithRetry(URL target, ResponseReceiver rr, int timeInterval, int maxRetry, int timeout)
	{
		if (target == null || rr == null || timeInterval <0 || maxRetry <=0 || timeout <0)
		{
			Debug.print("Invalid parameters.");
			throw new IllegalArgumentException("Invalid parameters: target, timeInterval and maxRetry");		
		}
		Debug.print("Request:  send(URL target, ResponseReceiver rr, int timeInterval,int maxRetry): retryThread started.");
		RetryThread retryThr = new RetryThread( this, target, rr, timeInterval, maxRetry);
		retryThr.start();
		// call wait for timeout
		if (timeout != 0)
		{
			// don't start connection monitor if no timeout is set.
			MonitorTimerTask monitor = new MonitorTimerTask( retryThr, this);
			// The delay counts from the first attempt's start, so it covers all attempts and
			// pauses together. With the defaults, 4 failed attempts already spend 30 s of the 90 s
			// sleeping.
			MONITOR_TIMER.schedule(monitor, timeout);
			Debug.print("Request: sendWithRetry(): connectionMonitor started.");
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	// send ASYNC 
	///////////////////////////////////////////////////////////////////////////////		
	public void send(URL target, ResponseReceiver rr) 
	{
		send(target,	rr, this.DEFAULT_TIMEOUT);	
	}
	public void send(URL target, ResponseReceiver rr, int timeout) 
	{
		// A plain send is one attempt: pause 0 and maxRetry 1.
		sendWithRetry(target,	rr, 0, 1, timeout); //no retry
	}	

	///////////////////////////////////////////////////////////////////////////////
	// send Sync
	///////////////////////////////////////////////////////////////////////////////
	public Response send(URL target) {
		return send(target,		this.DEFAULT_TIMEOUT);	
	}	
	public Response send(URL target, int timeout) 
	{
		return sendWithRetry(target, 0, 1 , timeout);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//  send Request 
	///////////////////////////////////////////////////////////////////////////////	
	private Response sendRequest(URL target)
	{
		if (target == null)
		{
			Debug.print("Invalid parameters.");
			throw new IllegalArgumentException("Invalid parameters: target");	
		}
		Debug.print("Request: send(): ->");
					
		try {
			target.getHost();
			// A relative file replaces the last path segment of target, while one starting with a
			// slash replaces its whole path.
			URL to = new URL(target, file);
			// Stored in the field so that disconnectURL can close it from the timer thread.
			connection = (HttpURLConnection)to.openConnection();
			connection.setRequestMethod(getMethod());	
			// These headers, including the fixed cookie, are set before the params entries, so a
			// params entry with the same key overrides them.
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Cache-Control", "max-age=0");
			connection.setRequestProperty("cookie", "dummy");

			if (params != null) 
			{
				for (Enumeration e = params.keys(); e.hasMoreElements();) 
				{
					String key = (String)e.nextElement();
					if ( ! key.equals ( "CodeBase" ) ) 
					{ 
						connection.setRequestProperty(key, (String)params.get(key));
					}
				}
			}
			
			// The body is written as is with the platform default charset, so it must already be
			// form-encoded.
			if (data != null) 
			{			
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(data.getBytes());
				out.close();
			}

			
			Debug.print("net/request/sendrequest: before getResponseCode for:"+to);
			// Throws IOException when server is not available.
			int responseCode = getResponseCode(connection); 
			Debug.print("net/request/sendrequest: after getResponseCode for :"+to);
	
			// A 403 reply becomes a security error without reading the body.
			if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
			    return new Response(this, Response.FATAL_SECURITY_ERROR,
				    new SWCommException("Interface Disabled. Please close your application."));

			// Server cannot be connected.
			if(responseCode == Response.FATAL_COMM_ERROR)
			    return new Response(this, responseCode,
				    new SWCommException("HTTP connection failed."));
			
			// Every other code, including 4xx and 5xx, goes to receive and becomes the Response
			// status.
			return receive(connection, responseCode);
		} 
		catch (IOException e) 
		{
			return new Response(this, Response.FATAL_COMM_ERROR, e);
		} // try
	} // send
	
	/**
	 * Parses the status line (header 0) itself. It skips the protocol token and any spaces after
	 * it, then reads three characters, so "HTTP/1.1 404 Not Found" gives 404. A null line, a line
	 * with no space or a non-numeric code is turned into an IOException, which the caller reports
	 * as a communication failure.
	 */
	protected static int getResponseCode(HttpURLConnection c) throws IOException {
		int responseCode = Response.FATAL_COMM_ERROR;
		String responseStr = c.getHeaderField(0);
		if (responseStr == null)
			throw new IOException("Server is not available");
		try	{
		    int first = responseStr.indexOf(' ');
		    while (responseStr.charAt(first) == ' ')
			    first++;
		    String code = responseStr.substring(first, first+3);
		    responseCode = Integer.parseInt(code);
		} catch (Exception e) {
			throw new IOException("Server is not available");
		}
		return responseCode;
	}

	private Response receive (HttpURLConnection conn, int responseCode) 
	{
		Hashtable headers = new Hashtable();
		StringBuffer sb = new StringBuffer(2048);

		int i = 0;

		try 
		{
			// First get headers

			String key = conn.getHeaderFieldKey(i);
			String val = conn.getHeaderField(i);
			// Index 0 is the status line, whose null key keeps it out of the table. Walking stops
			// only when both key and value are null. Repeated header names keep their last value.
			while(val != null || key != null)
			{
				if((key != null) && (val != null))
				{
					headers.put(key, val); // store it
				}
				key = conn.getHeaderFieldKey(++i);
				val = conn.getHeaderField(i);
			}
			
			// For codes of 400 and above getInputStream throws, so such responses carry headers,
			// an empty body and the exception. The body is decoded with the platform default
			// charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	
			// Now receive data
			char[] buff = new char[2048];
			for(int count = reader.read(buff, 0, buff.length);
                            count != -1; count = reader.read(buff, 0, buff.length))
			{
				sb.append(buff, 0, count);
			}
			
			reader.close();
			conn.disconnect();
		} 
		catch (IOException e) 
		{
			conn.disconnect();
			// A failure midway keeps whatever headers and body were read so far, alongside the
			// exception.
			return new Response(this, responseCode, headers, sb.toString(), e);
		}

		return new Response(this, responseCode, headers, sb.toString(), null);
	}

	private String getMethod() 
	{
		return (data == null) ? "GET" : "POST";
	}
	
	private Response constructHTTPTimeoutResponse()
	{
		// A timeout response carries no headers or data.
		return new Response( this, Response.HTTP_TIMEOUT_ERROR, new SWCommException("HTTP connection timed out."));		
	}
	/**
	 * Acts on the connection field shared by all sends of this Request, that is, the one opened
	 * most recently.
	 */
	public void disconnectURL()
	{
		Debug.print("entering disconnectURL.");
		if (connection != null) {
			Debug.print("connection not null.");
			connection.disconnect();
			connection	= null;
		}	
		Debug.print("exit disconnectURL.");		
	}
}
