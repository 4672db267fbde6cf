/*
 * Repeatedly sends a fixed SOAP request over HTTP POST and turns each reply into MyStatus codes
 * that are posted to a Handler as Message.what. The request body is built once from the connection
 * name and password. Each round opens a new HttpURLConnection, writes the body, and reads the
 * whole reply only on status 200. DecodeIsRtmpStreaming then pulls tag values out of the reply by
 * plain substring search instead of an XML parser. The polling flag is shared: the decoder clears
 * it when streaming is confirmed, and another thread may also clear it.
 */
package com.example.vjencoder.thread;

import android.os.Handler;
import android.os.Message;

import com.example.vjencoder.util.MyStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Posts a SOAP status request every 5 s until the reply shows streaming has started
 * (STARTRTMPSTREAM). HTTPCONNECTEXCEPTION reports any failure and the polling continues.
 */
public class DeviceStatesThread extends Thread{

	private String httpUrl;
	private Handler handler=null;
	private String password=null;
	private String conName=null;
	/**
	 * run sets this back to true when it starts, so clearing it before start does not prevent
	 * polling; after that, each round checks it once.
	 */
	public volatile boolean polling=true;
	private String TAG="DeviceStatesThread";
	
	public DeviceStatesThread(Handler mhandler,String httpurl,String password,String connectName)
	{
		handler=mhandler;
		httpUrl=httpurl;
		if(password!=null)
		{
			this.password=password;
		}
		if(connectName!=null)
		{
			conName=connectName;
		}
	}
	@Override
	public void run() {
		super.run();
		polling=true;
		// Built once and reused for every request; only the connection is new each round.
		String str=getMessageBody(conName,password);
		
		byte[] mydata=str.getBytes();
		URL url=null;
		int responseCode;
		
		while(polling)
		{
			HttpURLConnection connection = null;
			try {
				url = new URL(httpUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", "text/xml;charset=urf-8");
				connection.setRequestProperty("Content-Length", String.valueOf(mydata.length));
				// The action is the namespace plus the connection name; for a name of GetState it
				// would be urn:WSAgentGetState.
				String actionStr="urn:WSAgent"+conName;
				connection.setRequestProperty("SOAPAction",actionStr);
				
				connection.setRequestProperty("Connection","keep-alive");
						
				//写入数据
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(mydata, 0, mydata.length);
				
				// Sends the request and blocks for the reply, bounded by the 5 s connect and read
				// timeouts.
				responseCode=connection.getResponseCode();
				if(responseCode==HttpURLConnection.HTTP_OK)
				{
					//开始获取服务器返回的数据
					String connectResponse=readResponse(connection);
					if(connectResponse==null)
					{
						SendHandlerMessage(MyStatus.HTTPCONNECTEXCEPTION);
					}
					else
					{
						DecodeIsRtmpStreaming(connectResponse);
					}
				}
				else
				{
					SendHandlerMessage(MyStatus.HTTPCONNECTEXCEPTION);
				}
				
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				SendHandlerMessage(MyStatus.HTTPCONNECTEXCEPTION);
			} catch (IOException | NumberFormatException e) {
				e.printStackTrace();
				SendHandlerMessage(MyStatus.HTTPCONNECTEXCEPTION);
			}
			
			// A new connection is opened every round, so each one is disconnected here, on failure
			// as well as success.
			if (connection != null) {
				connection.disconnect();
			}
			
            try {
				// An interrupt during this sleep is only logged; the loop ends only when polling is
				// false.
				sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private void SendHandlerMessage(int whatcode)
	{
		if(handler!=null)
		{
			Message message=handler.obtainMessage();
			message.what=whatcode;
			handler.sendMessage(message);
		}
	}
	/**
	 * Returns null when conName is null. A null password gives an empty password element. Both
	 * values are inserted into the XML without escaping.
	 */
	private String getMessageBody(String conName,String password)
	{
		if(conName==null)
		{
			return null;
		}
		StringBuilder sb=new StringBuilder();
		sb.append("<?xml version=");
		sb.append(getQuotaStr("1.0"));
		sb.append(" encoding=");
		sb.append(getQuotaStr("UTF-8"));
		sb.append("?>\n");
		
		sb.append("<SOAP-ENV:Envelope\n");
		sb.append("xmlns:SOAP-ENV=");
		sb.append(getQuotaStr("http://schemas.xmlsoap.org/soap/envelope/"));
		sb.append("\n");
		
		sb.append("xmlns:SOAP-ENC=");
		sb.append(getQuotaStr("http://schemas.xmlsoap.org/soap/encoding/"));
		sb.append("\n");
		
		sb.append("xmlns:xsi=");
		sb.append(getQuotaStr("http://www.w3.org/2001/XMLSchema-instance"));
		sb.append("\n");
		
		sb.append("xmlns:xsd=");
		sb.append(getQuotaStr("http://www.w3.org/2001/XMLSchema"));
		sb.append("\n");
		
		sb.append("xmlns:ns=");
		sb.append(getQuotaStr("urn:WSAgent"));
		sb.append(">\n");
		
		sb.append("<SOAP-ENV:Body SOAP-ENV:encodingStyle=");
		sb.append(getQuotaStr("http://schemas.xmlsoap.org/soap/encoding/"));
		sb.append(">\n");
		
		sb.append("<ns:");
		sb.append(conName);
		sb.append(">\n");
		
		sb.append("<password>");
		if(password!=null)
		{
			sb.append(password);
		}
		sb.append("</password>\n");
		
		
		sb.append("</ns:");
		sb.append(conName);
		sb.append(">\n");
		
		sb.append("</SOAP-ENV:Body>\n");
		sb.append("</SOAP-ENV:Envelope>\n");
		
		return sb.toString();
	}
	
	/**
	 * Wraps the text in double quotes for XML attribute values, so 1.0 becomes "1.0" with the
	 * quotes included.
	 */
	protected String getQuotaStr(String str)
	{
		 String q="\"";
		 return q+str+q;
	}
	
    /**
     * Reads the full body into memory in 1024-byte chunks and decodes it as UTF-8. It returns null
     * on an IOException, which run reports as HTTPCONNECTEXCEPTION.
     */
    private String readResponse(HttpURLConnection connection) {
        String response = null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        try {
            InputStream inputStream = connection.getInputStream();

            if (inputStream != null) {
                int read = 0;

                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                response = new String(outputStream.toByteArray(),"utf-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
    private void DecodeIsRtmpStreaming(String resultString)
    {
    	String result=getSubString(resultString, "<result>", "</result>");
    	if(result==null)
    	{
    		SendHandlerMessage(MyStatus.HTTPCONNECTEXCEPTION);
    		return;
    	}
    	// Integer.valueOf throws NumberFormatException on non-numeric text; run reports it as
    	// HTTPCONNECTEXCEPTION.
    	if(Integer.valueOf(result)!=1)
    	{
    		SendHandlerMessage(MyStatus.HTTPCONNECTEXCEPTION);
    		return;
    	}
    	String nState=getSubString(resultString, "<nState>", "</nState>");
    	String stateno_app=getSubString(resultString, "<stateno-app>", "</stateno-app>");
    	String stateno_err_first=getSubString(resultString, "<stateno-err-first>", "</stateno-err-first>");
    	// If any of the three tags is missing, nothing is sent and polling continues unchanged.
    	if(!(nState==null||stateno_app==null||stateno_err_first==null))
    	{
    		int nStatevalue=Integer.valueOf(nState);
    		int stateno_appvalue=Integer.valueOf(stateno_app);
    		int stateno_err_firstvalue=Integer.valueOf(stateno_err_first);
    		if(nStatevalue==0)
    		{
    			// For example, nState 0, stateno-app 3 and stateno-err-first 2 send
    			// STARTRTMPSTREAM and end the loop. A nonzero nState, or an app value below the
    			// first error value, sends nothing.
    			if(stateno_appvalue>=stateno_err_firstvalue)
    			{
    				SendHandlerMessage(MyStatus.STARTRTMPSTREAM);
    				polling=false;
    			}
    		}
    	}
    }
    
    /**
     * Returns the text between the first match of startStr and the first match of endStr, where a
     * null startStr means the string start and a null endStr means the string end. For "<a>12</a>"
     * with "<a>" and "</a>", the start moves from 0 to 3 past the tag, the end is 5, and the
     * result is "12". Empty content or an end before the start yields null. endStr is searched
     * from the beginning of the whole string, not from after startStr.
     */
    private String getSubString(String form,String startStr,String endStr)
    {
    	String s=null;
    	if(form==null||(startStr==null&&endStr==null))
    	{
    		return s;
    	}
    	int startstr;
    	int endstr;
    	if(startStr!=null)
    	{
    		startstr=form.indexOf(startStr);
    		if(startstr>=0)
    		{
    			if(endStr!=null)
    			{
    				endstr=form.indexOf(endStr);
    				if(endstr>=0)
    				{
    					startstr+=startStr.length();
    					if(startstr<endstr)
    					{
    						s=form.substring(startstr, endstr);
    					}
    				}
    			}
    			else {
					startstr+=startStr.length();
					if(startstr<form.length())
					{
						s=form.substring(startstr);
					}
				}
    		}
    	}
    	else {
    		endstr=form.indexOf(endStr);
    		// The test is strictly greater than 0, so an endStr found at index 0 also yields null.
    		if(endstr>0)
    		{
    			s=form.substring(0, endstr);
    		}
		}
    	return s;
    }
}
