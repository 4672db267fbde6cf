/*
 * Asks the server for its web-service port by sending GET /info to the AddressInfo's host and
 * port. It takes the text of the WebServicesPort element from the reply, writes it back into the
 * same AddressInfo with setPort and posts GETPORTSUCCESS. A missing address, a non-200 status, an
 * unreadable body, a missing or empty element, or an I/O error all end in GETPORTERROR. Because
 * the object is changed in place, a connect thread that is later given the same AddressInfo posts
 * to the new port.
 */
package com.example.vjencoder.thread;

import android.os.Handler;
import android.os.Message;

import com.example.vjencoder.util.AddressInfo;
import com.example.vjencoder.util.MyStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 一倍关系通信，只管获取服务端口
 */
public class RelateGetPortThread extends Thread{
    private Handler handler;
    private AddressInfo addressInfo;
    public RelateGetPortThread(Handler mHandler,AddressInfo addressinfo){
        this.handler=mHandler;
        this.addressInfo=addressinfo;
    }
    @Override
    public void run() {
        super.run();
        if (addressInfo.getHostAddress()==null||addressInfo.getPort()==null){  // 如果初始化没有地址信息或者端口信息，就直接返回失败
            SendHandlerMessage(MyStatus.GETPORTERROR);
        }else{
            String address=("http://" + addressInfo.getHostAddress() + ":" + addressInfo.getPort()+"/info").trim();
            HttpURLConnection connection=null;
            try {
                URL url=  new URL(address);
                connection=(HttpURLConnection)url.openConnection();   ///info返回服务端端口，发送方式为get
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoInput(true);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.connect();
                if (connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                    String connectResponse=readResponse(connection);
                    if (connectResponse!=null){
                        String newPort=getSubString(connectResponse, "<WebServicesPort>", "</WebServicesPort>");  //解析服务端口号
                        if (newPort!=null){
                            // The port text is stored as it is; nothing here checks that it is
                            // numeric.
                            addressInfo.setPort(newPort);
                            // Disconnects here because the return skips the shared cleanup after
                            // the try block.
                            connection.disconnect();
                            SendHandlerMessage(MyStatus.GETPORTSUCCESS); //获取端口成功
                            return;
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection!=null)
                connection.disconnect();
            SendHandlerMessage(MyStatus.GETPORTERROR); //获取端口失败
        }
    }

    private void SendHandlerMessage(int whatcode) {
        if(handler!=null){
            Message message=handler.obtainMessage();
            message.what=whatcode;
            handler.sendMessage(message);
        }
    }

    /**
     *  向读取服务器返回数据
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
            if (endstr>0){
                reValue=form.substring(0,endstr);
            }
        }
        return reValue;
    }
}
