/*
 * Sends one SOAP-style HTTP POST to the host and port held by an AddressInfo, with conName as the
 * operation, and reports the outcome as MyStatus codes on the given Handler. run builds the XML
 * envelope with getMessageBody, posts it, reads the reply with readResponse, then passes it to
 * DecodeTestConnect or DecodeRtmpUrlsResponse according to conName. Those decoders send their own
 * failure codes, so run only adds the success code. For GetRtmpUrls each usable item is appended
 * to the caller's urlsList. On every handled path run sends TESTCONNECT_END after the outcome
 * code.
 */
package com.example.vjencoder.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.vjencoder.util.AddressInfo;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.RtmpUrlsInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class RelateConnectThread extends Thread{      //发送连接请求
    private Handler handler;
    private AddressInfo addressInfo;
    private String conName;
    /**
     * Stays null when no password is given; getMessageBody then writes an empty password element.
     */
    private String password=null;
    /**
     * The caller's list, filled in place by DecodeRtmpUrlsResponse and never cleared here, so
     * reusing one list across runs accumulates entries.
     */
    private ArrayList<RtmpUrlsInfo> urlsList;

    public RelateConnectThread(Handler mhandler,AddressInfo addressinfo,String password,String connectName,ArrayList<RtmpUrlsInfo> list) {
        this.handler=mhandler;
        this.addressInfo=addressinfo;
        if (password!=null)
            this.password=password;
        // If connectName is null, conName stays null and run reports an internal error without
        // touching the network.
        if (connectName!=null)
            conName =connectName;
        this.urlsList=list;
    }
    @Override
    public void run() {
        super.run();
        String host=addressInfo.getHostAddress();
        String port=addressInfo.getPort();
        // All three values are needed: host and port form the URL, and conName names both the SOAP
        // operation and the reply decoder.
        if (host!=null&&port!=null&&conName!=null) {
            String address=("http://" + host + ":" + port).trim();
            HttpURLConnection connection=null;
            // The body is built before connecting so its byte length can be sent as
            // Content-Length.
            byte[] mydata=getMessageBody(conName,password).getBytes();
            try {
                URL url=new URL(address);
                connection=(HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setRequestProperty("Host",host);
                connection.setRequestProperty("Content-Type","text/xml;charset=utf-8");
                connection.setRequestProperty("Content-Length",String.valueOf(mydata.length));
                // The operation name is appended directly to the namespace, e.g.
                // "urn:WSAgentTestConnect", matching the ns prefix declared as urn:WSAgent in the
                // envelope.
                String soapAction="urn:WSAgent"+ conName;
                connection.setRequestProperty("SOAPAction",soapAction);
                connection.setRequestProperty("Connection","keep-alive");
                OutputStream outputStream=connection.getOutputStream();
                outputStream.write(mydata,0,mydata.length);
                // Reading the status code completes the request; the 5000 ms connect and read
                // timeouts apply here and in readResponse.
                int responseCode=connection.getResponseCode();
                if (responseCode==HttpURLConnection.HTTP_OK){
                    String connectResponse=readResponse(connection);
                    // readResponse returns null only when reading the body threw an IOException.
                    if (connectResponse==null){
                        SendHandlerMessage(MyStatus.TESTCONNECT_INTERNAL_ERROR);//一倍关系连接失败
                    }else{
                        if (conName.equals("TestConnect")){  // testconnect
                            Log.e("info","TestConnect...............");
                            // On false the decoder has already sent PASSWORDERROR or
                            // INTERNAL_ERROR, so only success is reported here.
                            if (DecodeTestConnect(connectResponse))   //失败时解析函数已发送原因
                                SendHandlerMessage(MyStatus.TESTCONNECT_SUCCESS);
                        }else if (conName.equals("GetRtmpUrls")){
                            Log.e("info","GetRtmpUrls...............");
                            if (DecodeRtmpUrlsResponse(connectResponse)) {   //失败时解析函数已发送原因
                                SendHandlerMessage(MyStatus.GETRTMPURLS_SUCCESS);
                            }
                        }else {
                            // Any other operation name is still posted, but its reply is treated
                            // as an internal error.
                            SendHandlerMessage(MyStatus.TESTCONNECT_INTERNAL_ERROR);//一倍关系连接失败
                        }
                    }
                }else {
                   // HTTP 500 is reported as a password error, 504 and 408 as timeouts, and every
                   // other non-200 status as a network error.
                   switch (responseCode){
                       case HttpURLConnection.HTTP_INTERNAL_ERROR:
                           SendHandlerMessage(MyStatus.TESTCONNECT_PASSWORDERROR);
                           break;
                       case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                           SendHandlerMessage(MyStatus.TESTCONNECT_TIMEOUT);
                           break;
                       case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                           SendHandlerMessage(MyStatus.TESTCONNECT_TIMEOUT);
                           break;
                       default:
                           SendHandlerMessage(MyStatus.TESTCONNECT_NETWORKERROR);
                   }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                SendHandlerMessage(MyStatus.TESTCONNECT_NETWORKERROR);
            } catch (IOException e) {
                e.printStackTrace();
                SendHandlerMessage(MyStatus.TESTCONNECT_TIMEOUT);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                SendHandlerMessage(MyStatus.TESTCONNECT_INTERNAL_ERROR);//一倍关系连接失败
            }
            // Sent after whichever outcome code was posted, so receivers can treat END as the last
            // message of this run.
            SendHandlerMessage(MyStatus.TESTCONNECT_END);
            if (connection!=null)
                connection.disconnect();
        }else{           //网络请求数据，地址或者ID为空
            SendHandlerMessage(MyStatus.TESTCONNECT_INTERNAL_ERROR);//一倍关系连接失败
            SendHandlerMessage(MyStatus.TESTCONNECT_END);
        }
    }

    /**
     * Does nothing when handler is null; otherwise the code is delivered on the handler's own
     * thread.
     */
    private void SendHandlerMessage(int whatcode) {
        if(handler!=null){
            Message message=handler.obtainMessage();
            message.what=whatcode;
            handler.sendMessage(message);
        }
    }

    /**
     *  构造xml的message信息
     */
    private String getMessageBody(String keyname,String password){
        // run never passes null here because it checks conName first.
        if (keyname==null)
            return null;
        StringBuilder builder=new StringBuilder();
        builder.append("<?xml version=").append(getQuotaStr("1.0")).append(" encoding=")
                .append(getQuotaStr("UTF-8")).append("?>\n");
        builder.append("<SOAP-ENV:Envelope\n");
        builder.append("xmlns:SOAP-ENV=").append(getQuotaStr("http://schemas.xmlsoap.org/soap/envelope/")).append("\n");
        builder.append("xmlns:SOAP-ENC=").append(getQuotaStr("http://schemas.xmlsoap.org/soap/encoding/")).append("\n");
        builder.append("xmlns:xsi=").append(getQuotaStr("http://www.w3.org/2001/XMLSchema-instance")).append("\n");
        builder.append("xmlns:xsd=").append(getQuotaStr("http://www.w3.org/2001/XMLSchema")).append("\n");
        builder.append("xmlns:ns=").append(getQuotaStr("urn:WSAgent")).append(">\n");

        builder.append("<SOAP-ENV:Body SOAP-ENV:encodingStyle=");
        builder.append(getQuotaStr("http://schemas.xmlsoap.org/soap/encoding/")).append(">\n");
        builder.append("<ns:");
        // The operation name is inserted unescaped as the element name, so it has to be a valid
        // XML name.
        builder.append(keyname).append(">\n");
        builder.append("<password>");
        if (password!=null){
            builder.append(escapeXml(password));
        }
        builder.append("</password>\n");
        builder.append("</ns:");
        builder.append(keyname).append(">\n");
        builder.append("</SOAP-ENV:Body>\n");
        builder.append("</SOAP-ENV:Envelope>\n");
        return builder.toString();
    }

    /**
     *  转义xml特殊字符，防止破坏报文结构
     */
    private String escapeXml(String text){
        // The ampersand is replaced first so the ampersands of the entities added afterwards are
        // not escaped again; for example a<b&c becomes a&lt;b&amp;c.
        return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
                .replace("\"","&quot;").replace("'","&apos;");
    }

    /**
     * Wraps the value in double quotes for use as an attribute value; "1.0" becomes "\"1.0\"".
     */
    protected String getQuotaStr(String str){
        return "\""+str+"\"";
    }

    /**
     * Reads the whole body in 1 KB chunks and decodes it as UTF-8 once at the end, so a multibyte
     * character split across chunks is decoded correctly; returns null on IOException.
     */
    private String readResponse(HttpURLConnection connection){
        String result=null;
        ByteArrayOutputStream output=new  ByteArrayOutputStream();
        byte[] data=new byte[1024];
        int len=0;
        try {
            InputStream input=connection.getInputStream();
            if (input!=null){
                while ((len=input.read(data))!=-1){
                    output.write(data,0,len);
                }
                result=new String(output.toByteArray(),"utf-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     *  解析session返回数据
     */
    private boolean DecodeTestConnect(String connectresult){
        // A result of 1 means success; 0 sends PASSWORDERROR and returns without an internal
        // error; any other number, or a missing or empty result element, sends INTERNAL_ERROR.
        boolean testconnectSuccess=false;
        if (connectresult!=null){
            String testConnectResult=getSubString(connectresult,"<result>","</result>");
            if (testConnectResult!=null){
                int value=Integer.valueOf(testConnectResult);
                if (value==0){
                    //testconnect 报错信息,还需要解析
                    SendHandlerMessage(MyStatus.TESTCONNECT_PASSWORDERROR);
                    return false;
                }else if (value==1){
                    testconnectSuccess=true;
                }
            }
        }
        if (!testconnectSuccess){
            SendHandlerMessage(MyStatus.TESTCONNECT_INTERNAL_ERROR);//一倍关系连接失败
        }
        return testconnectSuccess;
    }

    /**
     * 解析RTMPURLS返回的数据
     */
    private boolean DecodeRtmpUrlsResponse(String rtmpUrlsResult){
        // When the result is 1, walks the item elements inside rul and succeeds only if at least
        // one enabled item has a non-empty rtmp-url; result 0 sends PASSWORDERROR, and every other
        // outcome sends INTERNAL_ERROR.
        boolean getRtmpUrlsSuccess=false;
        if (rtmpUrlsResult!=null){
            String getRtmpUrlsResult=getSubString(rtmpUrlsResult,"<result>","</result>");
            if (getRtmpUrlsResult!=null){
                int value=Integer.valueOf(getRtmpUrlsResult);
                if (value==0){
                    //testconnect 报错信息,还需要解析
                    SendHandlerMessage(MyStatus.TESTCONNECT_PASSWORDERROR);
                    return false;
                } else if (value==1){
                    // If rul is missing, items is null and the first getSubString call below
                    // returns null, which ends the loop.
                    String items=getSubString(rtmpUrlsResult,"<rul>","</rul>");//获取rtmpinfo
                    String itemstart="<item>";
                    String itemend="</item>";
                    boolean havenext=true;
                    while (havenext){
                        String item=getSubString(items,itemstart,itemend);
                        if (item!=null){
                            String enabled=getSubString(item,"<enabled>","</enabled>");
                            if (enabled!=null){
                                // Non-numeric text here throws NumberFormatException out to run,
                                // after earlier items may already have been added.
                                int enabledvalue=Integer.valueOf(enabled);
                                if (enabledvalue==1){
                                    String geturl=getSubString(item,"<rtmp-url>","</rtmp-url>");
                                    String getname=getSubString(item,"<user-name>","</user-name>");
                                    String getpass=getSubString(item,"<password>","</password>");
                                    // If both name and password are non-empty, both are kept; if
                                    // the name is non-empty and the password is null, only the
                                    // name is kept; any other case, including a name with an empty
                                    // password, keeps only the URL.
                                    if (geturl!=null&&geturl.length()>0){
                                        if (getname!=null&&getname.length()>0&&getpass!=null&&getpass.length()>0){
                                            urlsList.add(new RtmpUrlsInfo(geturl,getname,getpass));
                                        }else if (getname!=null&&getname.length()>0&&(getpass==null||getpass.length()<0)){
                                            urlsList.add(new RtmpUrlsInfo(geturl,getname,null));
                                        }else{
                                            urlsList.add(new RtmpUrlsInfo(geturl,null,null));
                                        }
                                        getRtmpUrlsSuccess=true;
                                    }
                                }
                            }
                            //获取下一个item或者通知接口可对接、数据提供成功
                            int index=items.indexOf(itemend);
                            int next=index+itemend.length();
                            if (index<0||next>=items.length()){
                                havenext=false;
                            }else{
                                items=items.substring(next);
                            }
                        }else{
                            havenext=false;
                        }
                    }
                }
            }
        }
        if (!getRtmpUrlsSuccess)
            SendHandlerMessage(MyStatus.TESTCONNECT_INTERNAL_ERROR);//一倍关系连接失败
        return getRtmpUrlsSuccess;
    }

    /**
     * 获取form字符串中位于startStr与endstr之间的字符串
     */

    private String getSubString(String form,String startStr,String endStr){
        if (form==null||(startStr==null&&endStr==null))
            return null;
        String reValue=null;
        if (startStr!=null){      //有开头字段就查找开头字段的位置
            int startstr=form.indexOf(startStr);
            if (startstr<0)
                return null;
            if (endStr!=null){    //endstr 不为空
                int endstr=form.indexOf(endStr);
                if (endstr<0){
                    return null;    //结尾字段找不到
                }else{
                    // For an empty element such as "<a></a>" both positions are 3, so an empty
                    // value looks the same as a missing one.
                    startstr+=startStr.length();
                    if (startstr<endstr){
                        reValue=form.substring(startstr,endstr);
                    }
                }
            }else{
                startstr+=startStr.length();
                if (startstr<form.length()){
                    reValue=form.substring(startstr);
                }
            }
        }else{
            int endstr=form.indexOf(endStr);
            // Without a start marker, an end marker at position 0 yields null, because there is no
            // text before it.
            if (endstr>0){
                reValue=form.substring(0,endstr);
            }
        }
        return reValue;
    }
}
