/*
 * Holds the outcome of one Request: a status that is either the HTTP code or a negative error
 * constant, plus the response headers, body and any exception. The full constructor is used for
 * received replies and fills in headers and data. The error constructor leaves both null. The
 * license helpers read the headers.
 */
package com.obroren.web.net;

import java.util.Hashtable;

public class Response {
	
	private int         status 			= -1;
	private String 		data			= null;
	private Hashtable 	params			= null;	
	private Exception 	e 				= null;
	private Request		req				= null;

	/**
	 * Negative values cannot clash with HTTP status codes, which are positive.
	 */
	public static final int FATAL_COMM_ERROR 		= -1;
	public static final int HTTP_TIMEOUT_ERROR 		= -2;	
	public static final int FATAL_SECURITY_ERROR	= -3;

	public static final String HEADER_WEB_LICENSE			=	"Weblicense";
	public static final String HEADER_REASON				=	"Reason";
	public static final String HEADER_REASON_TEXT			=	"ReasonText";
	public static final String HEADER_VALUE_LOST			=	"Lost";

	public static final String	HEADER_WEB_LICENSE_MISSING	=	"WEB_LICENSE_MISSING";
	public static final String	HEADER_FABRIC_LICENSE_MISSING=	"FABRIC_LICENSE_MISSING";	
		
	public Response(Request req, int status, Hashtable params, String data, Exception e)
	{
		this.status 				= status;		
		this.data 					= data;
		this.params 				= params;
		this.req					= req;
		this.e						= e;		
	}
	public Response(Request req, int status, Exception e)
	{
		this.status 				= status;
		this.req					= req;
		this.e						= e;				
	}
	public Hashtable getParams()
	{
		return params;
	}  	
	
	public Request getRequest()
	{
		return req;
	}
	
	public Exception getException()
	{
		return e;
	}
	
	public String getData()
	{
		return data;
	}
	
	public int getStatus()
	{
		return status;
	}
	public boolean isWebLicenseLost(){

		// Error statuses carry no server reply. A lost license is reported only when a received
		// reply's Weblicense header equals Lost exactly.
		if (status == FATAL_COMM_ERROR) return false;
		if (status == HTTP_TIMEOUT_ERROR) return false;
		if (status == FATAL_SECURITY_ERROR) return false;

		if (this.params == null)	return false;
		String s = (String) params.get(HEADER_WEB_LICENSE);
		if (s != null && s.equals(HEADER_VALUE_LOST)) return true;
		return false;
	}

	/**
	 * params is null on error responses, so check isWebLicenseLost or the status first. The
	 * Hashtable lookup matches the header name case-sensitively.
	 */
	public String getWebLicMissingReason()
	{
		return (String) params.get(Response.HEADER_REASON);
	}

	public String getWebLicMissingReasonText()
	{
		return (String) params.get(Response.HEADER_REASON_TEXT);
	}

}
