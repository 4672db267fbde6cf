/*
 * Runs an HTTP server for a remote-camera protocol: GET /info returns the stream settings as XML,
 * and POST /start, /stop, /heartbeat and /tally read tags from the raw body to manage client
 * sessions. Each started session gets a bounded queue that SendFlvThread fills with copies of
 * every FLVData taken from the shared source queue, and the /start response is built around that
 * queue. ListenThread drops sessions whose last heartbeat is over 15 seconds old, and
 * NSDServeThread registers the service once the server is listening. Request and worker threads
 * change widgets only through MyAsyncTack, whose codes 1–3 run on the UI thread.
 */
package com.example.vjencoder.nanohttpd;

import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.vjencoder.R;
import com.example.vjencoder.util.FlvFistFrame;
import com.example.vjencoder.util.ListInfo;
import com.example.vjencoder.util.MyListAdapter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

//继承于NanoHTTPD服务器
public class HTTPServer extends NanoHTTPD{

	private String TAG = "RESPONSE";//标签，用于logcat打印
	
	//预设的流参数
	/**Streaming Type*/
	private String streamType = "NRCP";
	/**Streaming Port*/
	private int streamPort = 15000;
	/**Video Codec*/
	private String videoCodec = "H.264";
	/**Video Width*/
	private int videoWidth = 1280;
	/**Video Height*/
	private int videoHeight = 720;
	/**Video Framerate*/
	private int videoFramerate = 25;
	/**Video Bitrate*/
	private int videoBitrate = 2000;
	/**Audio Enabled*/
	private int audioEnabled = 1;
	/**Audio Codec*/
	private String audioCodec = "AAC";
	/**Audio Sample Rate*/
	private int audioSampleRate = 44100;
	/**Audio Channel Count*/
	private int audioChannelCount = 2;
	/**Audio Bitrate*/
	private int audioBitrate = 128;
	/**Device Type*/
	private int deviceType = 2;
	/**连接的客户端链表*/
	private ConcurrentHashMap<String, ClientInfo> concurrentHashMap = null;
	/**连接的客户端总数*/
	private int sendCount = 1;
	/**会话ID随机源*/
	private final SecureRandom sessionRandom = new SecureRandom();
	
	//保存FLV数据
	private LinkedBlockingQueue<FLVData> flvQueue = null;
	
	private FileOutputStream fos;
	
	//存储客户端检测心跳时间的链表
	private CopyOnWriteArrayList<ListInfo> list = null;
	
	/**
	 * Handed, together with each new client's queue, to the streaming Response built for /start,
	 * so every client gets the same object.
	 */
	private FlvFistFrame flvFistFrame = null;
	
	//获取客户端请求并发送相应数据的线程，管理每一个客户端的状态
	public SendFlvThread collectionThread = null;
	
	/**
	 * These views and the adapter are touched only inside MyAsyncTack.onPostExecute, which runs on
	 * the UI thread, never directly from request or worker threads.
	 */
	private Button button_list;
	private LinearLayout lineralayout_list;
	private ImageView imageview_tally;
	private MyListAdapter adapter;
	
	/**NSD服务*/
	private NSDListen mNSDListener = null;
	
	/**NSD支持线程*/
	private NSDServeThread nsdServiceThread = null;

	/**可不可以检测客户端状态，当刚刚置零时，不可以，当有客户端连接上之后才可以*/
	private boolean listenable = false;
	/**用于将新的数据传至主线程*/
	private int newtally = 1;
	/**获取检测心跳、tally信号的线程*/
	private ListenThread listenThread = null;
	
	/**录制视频保存的路径*/
	private String path = Environment.getExternalStorageDirectory().getPath() + "/VJEncoder";
	
	/**
	 * Starts NSDServeThread right away; that thread polls until the server is listening, so
	 * start() may follow construction. The port argument also seeds streamPort, which
	 * NSDServeThread later replaces with the actual listening port.
	 */
	public HTTPServer(int port, NSDListen nsdListener,
			LinkedBlockingQueue<FLVData> flvvalue,FlvFistFrame flvfistframe,CopyOnWriteArrayList<ListInfo> list,
			MyListAdapter adapter,Button button_list,LinearLayout lineralayout_list,ImageView imageview_tally) {
		super(port);
		//设置默认端口号
		streamPort = port;
		mNSDListener = nsdListener;
		flvQueue = flvvalue;
		flvFistFrame = flvfistframe;
		this.list = list;
		this.adapter = adapter;
		this.button_list = button_list;
		this.lineralayout_list = lineralayout_list;
		this.imageview_tally = imageview_tally;
		nsdServiceThread = new NSDServeThread();
		nsdServiceThread.start();
		concurrentHashMap = new ConcurrentHashMap<String, ClientInfo>();
	}
	
	//从javamodel层设置相关参数
	public void setInfo(int devicetype,final String streamType, final int streamPort, final String videoCodec,
	final int videoWidth, final int videoHeight, final int videoFramerate, final int videoBitrate, final int audioEnabled,
	final String audioCodec, final int audioSampleRate, final int audioChannelCount, final int audioBitrate){
		// A zero or null argument keeps the current value, so callers can change a subset; for
		// example passing 1920 as width and 0 for everything else changes only width.
		if (devicetype != 0) {
			this.deviceType = devicetype;
		}
		if(streamType != null) {
			this.streamType = streamType;
		}
		if(streamPort != 0) {
			this.streamPort = streamPort;
		}
		if(videoCodec != null) {
			this.videoCodec = videoCodec;
		}
		if(videoWidth != 0) {
			this.videoWidth = videoWidth;
		}
		if(videoHeight != 0) {
			this.videoHeight = videoHeight;
		}
		if(videoFramerate != 0) {
			this.videoFramerate = videoFramerate;
		}
		if(videoBitrate != 0) {
			this.videoBitrate = videoBitrate;
		}
		// audioEnabled is the one value copied unconditionally, so passing 0 turns audio off
		// instead of keeping the previous setting.
		this.audioEnabled = audioEnabled;
		if(audioCodec != null) {
			this.audioCodec = audioCodec;
		}
		if(audioSampleRate != 0) {
			this.audioSampleRate = audioSampleRate;
		}
		if(audioChannelCount != 0){
			this.audioChannelCount = audioChannelCount;
		}
		if(audioBitrate != 0) {
			this.audioBitrate = audioBitrate;
		}
	}
	

	/**
	 * 返回NanoHTTPD自定义的回应
	 */
	@Override
	public Response serve(IHTTPSession session) {
		Method method = session.getMethod();
		String uri = session.getUri();
		// parseBody fills this map; for a body that is not form-encoded NanoHTTPD stores the raw
		// text under the key postData, which every POST branch below reads.
		Map<String, String> parms = new HashMap<String, String>();
		Response returnResponse = null;

		//获取POST方式请求
		if(Method.POST.equals(method)){
			// An I/O failure while reading the body becomes a 500, and a ResponseException keeps
			// its own status and message.
			try {
				session.parseBody(parms);
			} catch (IOException e) {
				e.printStackTrace();
	            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR:IOExeception:" + e.getMessage());
			} catch (ResponseException e) {
				e.printStackTrace();
	            return newFixedLengthResponse(e.getStatus(), MIME_PLAINTEXT, e.getMessage());
			}
			
			int start = 0;
			int end = 0;
			String postBody = parms.get("postData");//获取完整请求
			
			// Without postData, or for a path matching none of the four names, the POST falls
			// through to the 404 at the end.
			if (postBody != null) {		
				//请求开始连接流服务
				if(uri.startsWith("start", 1)){
					//客户端请求数据包中获取客户端ID
					String clientID = null;
					// Only the first occurrence of each tag is used; adding the opening tag's 10
					// characters gives the first content index, e.g. "<ClientID>cam1</ClientID>"
					// gives start 10, end 14 and "cam1".
					start = postBody.indexOf("<ClientID>");
					end = postBody.indexOf("</ClientID>");
					if(0 <= start && 0 <= end){
						start += 10;
						clientID = postBody.substring(start, end).trim();
					}else {
						return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/xml", "BAD REQUEST!!!");
					}					
					//设置会话ID
					String sessionID = clientID + "-" + newSessionToken();
					// Capacity 20 bounds memory per client; when it is full SendFlvThread discards
					// the oldest frame instead of blocking.
					LinkedBlockingQueue<FLVData> clientQueue = new LinkedBlockingQueue<FLVData>(20);	
					//放入客户端信息
					ClientInfo clientInfo = new ClientInfo(clientID, sessionID, clientQueue);
					// Registering the queue before the collection thread is checked means the
					// first broadcast after start already reaches this client.
					concurrentHashMap.put(sessionID, clientInfo);
					
					//将客户信息添加至链表
					long newtimes = System.currentTimeMillis();
					// The entry starts with tally "none" and the current time as its last
					// heartbeat, so the 15-second timeout counts from connection.
					list.add(new ListInfo(clientID, "none", sessionID, newtimes));
					//若是链表刚创建
					if (!listenable) {
						listenable = true;
						new MyAsyncTack().execute(1);//将获取按钮设置为可以点击
						//更改tally为none
						newtally = 1;
						new MyAsyncTack().execute(2);//修改tally
					}else {
						newtally = 1;
						new MyAsyncTack().execute(2);//修改tally
						new MyAsyncTack().execute(3);//更新数据
					}
					//若收集线程已经关闭则需要重新开启
					synchronized (this) {
						if (collectionThread == null) {
							collectionThread = new SendFlvThread(flvQueue, concurrentHashMap);
							collectionThread.start();
						}
					}
					
					returnResponse = new Response(Response.Status.OK, "application/octet-stream", clientQueue, flvFistFrame);
					// The session ID goes back in a header so the client can quote it in later
					// stop, heartbeat and tally bodies.
					returnResponse.addHeader("X-Nagasoft-Session-ID", sessionID);
					returnResponse.addHeader("X-Nagasoft-Remote-Camera-Protocol-Version", "1.0");
					returnResponse.setKeepAlive(true);
					sendCount++;
					
					return returnResponse;
				}
				//断开流服务
				else if(uri.startsWith("stop", 1)){
					String clientID = null;
					String sessionID = null;
					start = postBody.indexOf("<ClientID>");
					end = postBody.indexOf("</ClientID>");
					int sessionStart = postBody.indexOf("<SessionID>");
					int sessionEnd = postBody.indexOf("</SessionID>");
					if (0 <= start && 0 <= end && 0 <= sessionStart 
									&& 0 <= sessionEnd) {
						start += 10;
						sessionStart += 11;
						clientID = postBody.substring(start, end).trim();
						sessionID = postBody.substring(sessionStart, sessionEnd).trim();
						if (concurrentHashMap != null) {
							// ConcurrentHashMap iterators are weakly consistent, so removing the
							// current key inside the loop does not throw.
							Iterator<Entry<String, ClientInfo>> iter =  concurrentHashMap.entrySet().iterator(); 
							while (iter.hasNext()) { 
								Entry<String, ClientInfo> entry = iter.next(); 
								String key = entry.getKey(); 
								ClientInfo clientInfo = entry.getValue();
								String nowclientID = clientInfo.getClientId();
								if (key.equals(sessionID) && nowclientID.equals(clientID)) {
									LinkedBlockingQueue<FLVData> queue = clientInfo.getFlvdataqueue();
									if (queue != null) {
										// Clearing drops any frames still buffered for this client
										// before the entry disappears.
										queue.clear();
									}
									concurrentHashMap.remove(key);
								}
							}
						}
						// CopyOnWriteArrayList iterates over a snapshot, so removing inside the
						// loop is allowed; only the first entry with this session ID is removed.
						for (ListInfo lists : list) {
							if (sessionID.equals(lists.getSessionID())) {							
								list.remove(lists);
								new MyAsyncTack().execute(3);//更新列表数据
								
								// When the last client leaves, code 1 stops ListenThread, hides
								// the list, shows the gray tally and disables the button.
								if (list.size() <= 0) {//若无其它连接
									listenable = false;
									new MyAsyncTack().execute(1);//将获取按钮设置为不可以点击
								}
								break;
							}
						}
						
					}else {
						return null;
					}
					return null;
				}
				//心跳包
				else if(uri.startsWith("heartbeat", 1)){
					String clientID = null;
					String sessionID = null;
					start = postBody.indexOf("<ClientID>");
					end = postBody.indexOf("</ClientID>");
					int sessionStart = postBody.indexOf("<SessionID>");
					int sessionEnd = postBody.indexOf("</SessionID>");
					// The closing ClientID tag and both SessionID tags must sit past index 0 here,
					// while the other branches also accept index 0.
					if (0 <= start && 0 < end && 0 < sessionStart 
							&& 0 < sessionEnd) {
						start += 10;
						sessionStart += 11;
						clientID = postBody.substring(start, end).trim();
						sessionID = postBody.substring(sessionStart, sessionEnd).trim();
						long newtimes = System.currentTimeMillis();
						// Every list entry with this session ID gets the new time, and the client
						// ID is not compared.
						for (ListInfo lists : list) {
							if (sessionID.equals(lists.getSessionID())) {							
								lists.setTimes(newtimes);
							}
						}
					}else {
						return null;
					}
					return null;
				}
				//TALLY
				else if(uri.startsWith("tally", 1)){
					String clientID = null;
					String sessionID = null;
					String tally = null;
					start = postBody.indexOf("<ClientID>");
					end = postBody.indexOf("</ClientID>");
					int sessionStart = postBody.indexOf("<SessionID>");
					int sessionEnd = postBody.indexOf("</SessionID>");
					int tallyStart = postBody.indexOf("<Tally>");
					int tallyEnd = postBody.indexOf("</Tally>");
					if (0 <= start && 0 <= end && 0 <= sessionStart 
							&& 0 <= sessionEnd && 0 <= tallyStart 
							&& 0 <= tallyEnd) {
						start += 10;
						sessionStart += 11;
						// 7 is the length of "<Tally>", moving the index to the first character of
						// its content.
						tallyStart += 7;
						clientID = postBody.substring(start, end).trim();
						sessionID = postBody.substring(sessionStart, sessionEnd).trim();
						tally = postBody.substring(tallyStart, tallyEnd).trim();
						if("pvw".equals(tally)){//预览tally
							newtally = 2;
						}else if("pgm".equals(tally)){//写入tally
							newtally = 3;
						}else if("none".equals(tally)){//默认tally
							newtally = 1;
						}
						// The single tally image follows whichever session sent a tally last,
						// whatever its own entry says.
						new MyAsyncTack().execute(2);//修改tally背景
						for (ListInfo lists : list) {
							if (sessionID.equals(lists.getSessionID())) {
								lists.setTally(tally);
								new MyAsyncTack().execute(3);//更新数据
								break;
							}
						}
						
					}else {
						return null;
					}
					return null;
				}
			}
			
			returnResponse = response404(session);

		}
		//获取GET方式请求
		else if(Method.GET.equals(method)){
			//GET方式请求信息
			if(uri.startsWith("info", 1)){
				returnResponse = responseInfoMessage(session);
			}

			else{
				returnResponse = response404(session);
			}	
		}else{
			returnResponse = response404(session);
		}
		return returnResponse;

	}
	
	//流信息回应
	public Response responseInfoMessage(IHTTPSession sesssion){
		Response info = null;
        // Each element is built from the current fields, so values changed through setInfo or the
        // port set by NSDServeThread appear on the next request.
        String xmlVersion = "<?xml version=" + getQuotaStr("1.0") + " encoding=" + getQuotaStr("UTF-8") + "?>\n";
        String nrcpVersion = "<NRCP version=" + getQuotaStr("1.0") + ">\n";
        String type = "<DeviceType>" + deviceType + "</DeviceType>\n";
        String s_type = "<StreamingType>" + streamType + "</StreamingType>\n";
        String s_port = "<StreamingPort>" + streamPort + "</StreamingPort>\n";
        String s_path = "<StreamingPath>"+ "</StreamingPath>\n";
        String v_codec = "<VideoCodec>" + videoCodec + "</VideoCodec>\n";
        String width = "<VideoWidth>" + videoWidth + "</VideoWidth>\n";
        String height = "<VideoHeight>" + videoHeight + "</VideoHeight>\n";
        String framerate = "<VideoFramerate>" + videoFramerate + "</VideoFramerate>\n";
        String v_bitrate = "<VideoBitrate>" + videoBitrate + "</VideoBitrate>\n";
        String a_enable = "<AudioEnabled>" + audioEnabled + "</AudioEnabled>\n";
        String a_codec = "<AudioCodec>" + audioCodec + "</AudioCodec>\n";
        String a_sampleRate = "<AudioSampleRate>" + audioSampleRate + "</AudioSampleRate>\n";
        String a_channelCount = "<AudioChannelCount>" + audioChannelCount + "</AudioChannelCount>\n";
        String a_bitrate = "<AudioBitrate>" + audioBitrate + "</AudioBitrate>\n";
        String endFlag= "</NRCP>\n";
        //返回信息按照XML格式
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(xmlVersion)
                     .append(nrcpVersion)
                     .append(type)
                     .append(s_type)
                     .append(s_port)
                     .append(s_path)
                     .append(v_codec)
                     .append(width)
                     .append(height)
                     .append(framerate)
                     .append(v_bitrate)
                     .append(a_enable)
                     .append(a_codec)
                     .append(a_sampleRate)
                     .append(a_channelCount)
                     .append(a_bitrate)
                     .append(endFlag);

        String infoMessage = stringBuilder.toString();
        
        // The length passed is available() on the fresh stream, which is the byte count of the
        // whole message.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(infoMessage.getBytes());
        info = new Response(Response.Status.OK, "application/xml", inputStream, inputStream.available());
        info.addHeader("X-Nagasoft-Remote-Camera-Protocol-Version", "1.0");
        info.setKeepAlive(true);

        return info;
	}
	/**
	 * 返回404信息
	 * @param session
	 * @return
	 */
	public Response response404(IHTTPSession session){
		// The session is not used; every unmatched request gets the same fixed HTML body with
		// status 404.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<!DOCTYE html><html><body>");
		stringBuilder.append("404 --Sorry ,Can't  Found !");
		stringBuilder.append("</body></html>\n");
		return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", stringBuilder.toString());
	}
	
	protected String getQuotaStr(String strValue){
		// Wraps a value in double quotes for XML attributes, e.g. 1.0 becomes "1.0".
		return "\"" + strValue +"\"";
	}
	
	private String newSessionToken(){
		// 16 random bytes become 32 lowercase hex characters; masking with 0xff turns a byte of -1
		// into 255, printed as "ff".
		byte[] bytes = new byte[16];
		sessionRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
	
	//获取检测心跳的线程
	class ListenThread extends Thread{
		/**
		 * Cleared by code 1 and by CloseNSDListener; the loop checks it after each sleep, so a
		 * stopped thread leaves without scanning the list again.
		 */
		public boolean listen = true;
		
		@Override
		public void run() {
			while(listen){
				try {
					// With a 15 s poll and a strict 15 s threshold, a client whose heartbeat was
					// 14 s old at one check is dropped at the next, 29 s after it.
					sleep(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (listen) {
					long newtime = System.currentTimeMillis();
					for (ListInfo lists : list) {
						long t = lists.getTimes();
						// The int cast holds differences up to about 24.8 days, far above the
						// 15000 ms threshold.
						int room = (int)(newtime-t);					
						if (room>15000) {//时间大于15秒则判定客户端已断开
							//关闭流
							String sessionID = lists.getSessionID();
							String clientID = lists.getClientID();
							//关闭相关线程
							if (concurrentHashMap != null) {
								Iterator<Entry<String, ClientInfo>> iter =  concurrentHashMap.entrySet().iterator(); 
								while (iter.hasNext()) { 
									Entry<String, ClientInfo> entry = iter.next(); 
									String key = entry.getKey(); 
									ClientInfo clientInfo = entry.getValue();
									String nowclientID = clientInfo.getClientId();
									if (key.equals(sessionID) && nowclientID.equals(clientID)) {
										LinkedBlockingQueue<FLVData> queue = clientInfo.getFlvdataqueue();
										if (queue != null) {
											queue.clear();
										}
										concurrentHashMap.remove(key);
									}
								}
								
								list.remove(lists);
								new MyAsyncTack().execute(3);//更新列表数据
								
								if (list.size() <= 0) {//若无其它连接
									listenable = false;
									new MyAsyncTack().execute(1);//将获取按钮设置为不可以点击
								}else {//还有其它客户端连接
									// With clients remaining, the indicator takes the tally of the
									// first list entry, which may not be the client that set it
									// last.
									ListInfo haveListInfo = list.get(0);
									String tally = haveListInfo.getTally();
									if(null != tally){
										if("pvw".equals(tally)){//预览tally
											newtally = 2;
										}else if("pgm".equals(tally)){//写入tally
											newtally = 3;
										}else if("none".equals(tally)){//默认tally
											newtally = 1;
										}
										new MyAsyncTack().execute(2);//修改tally背景
									}									
								}
							}
														
						}
					}
				}
			}
		}
	}
	
	//启动线程读取下数据之后返回值并更改UI
	class MyAsyncTack extends AsyncTask<Integer, Void, Integer>{

		/**
		 * The background step only passes the code through; all the work happens in onPostExecute
		 * on the UI thread.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 1:
				// Code 1 with no clients stops ListenThread and resets the views; with clients it
				// flags any old ListenThread to stop, and that thread exits after its current
				// sleep, before starting a new one.
				if (!listenable) {//停止检测心跳
					if (listenThread != null) {
						listenThread.listen = false;
					}
					lineralayout_list.setVisibility(View.GONE);
					imageview_tally.setImageResource(R.drawable.gray_tally);
				}else {//开始检测心跳
					if (listenThread != null) {
						listenThread.listen = false;
					}
					listenThread = new ListenThread();
					listenThread.start();
				}
				// The list button is enabled exactly when at least one session is being monitored.
				button_list.setEnabled(listenable);
				break;
				
			// Code 2 maps newtally 1, 2 and 3 to the gray, green and red images; other values
			// leave the image as it is.
			case 2:
				if (newtally == 1) {
					imageview_tally.setImageResource(R.drawable.gray_tally);
				}else if (newtally == 2) {
					imageview_tally.setImageResource(R.drawable.green_tally);
				}else if (newtally == 3) {
					imageview_tally.setImageResource(R.drawable.red_tally);
				}
				break;
				
			case 3:
				adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
		
		
	}
	
	/**
	 * 主动关闭Android NSD服务
	 */
	public void CloseNSDListener(){
		// Unregisters NSD, makes a still-waiting NSDServeThread exit without registering, stops
		// ListenThread and closes fos; SendFlvThread and the HTTP server keep running.
		if(null != mNSDListener){
			mNSDListener.shutdown();
		}
		if (nsdServiceThread != null) {
			nsdServiceThread.wait = false;
		}
		if(listenThread != null){
			listenThread.listen = false;
		}
		//流服务停止时关闭录播
		if(fos != null){
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	class NSDServeThread extends Thread{
		public boolean wait = true;
		
		@Override
		public void run() {
			super.run();
			while(true){
				// NanoHTTPD reports -1 here until its server socket is bound.
				int serverport = getListeningPort();
				//Android上启动正常后，执行NSD广播
				if(0 <= serverport && HTTPServer.this.isAlive() || !wait){
					if (wait) {
						mNSDListener.setServerPort(serverport);
						streamPort = serverport;
						mNSDListener.registerDevice();
					}
					//若不等待即跳出循环
					break;
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class SendFlvThread extends Thread{
		private LinkedBlockingQueue<FLVData> dataQueue = null;
		private ConcurrentHashMap<String, ClientInfo> clientsHashMap = null;
		/**
		 * Checked once per loop pass; clearing it makes run() leave the loop and then empty every
		 * client queue.
		 */
		public boolean collection = true;
		
		public SendFlvThread(LinkedBlockingQueue<FLVData> dataQueue, ConcurrentHashMap<String, ClientInfo> clientsHashMap){
			this.dataQueue = dataQueue;
			this.clientsHashMap = clientsHashMap;
		}
		
		@Override
		public void run() {
			super.run();
			while (collection) {
				if (dataQueue != null) {
					try {
						// The 40 ms timeout makes the loop recheck collection regularly even when
						// no frames arrive.
						FLVData data = dataQueue.poll(40, TimeUnit.MILLISECONDS);
						if (data != null) {
							int datatype = data.getType();
							byte[] olddata = data.getData();
							int datasize = olddata.length;
							if (clientsHashMap != null) {
								Iterator<Entry<String, ClientInfo>> iter =  clientsHashMap.entrySet().iterator(); 
								while (iter.hasNext()) { 
									Entry<String, ClientInfo> entry = iter.next(); 
									ClientInfo clientInfo = entry.getValue();
									LinkedBlockingQueue<FLVData> queue = clientInfo.getFlvdataqueue();
									if (queue != null) {
										// Each client gets its own copy of the bytes, so no two
										// consumers share an array.
										byte[] newdata = new byte[datasize];
										System.arraycopy(olddata, 0, newdata, 0, datasize);
										FLVData newflvdata = new FLVData(newdata, datatype);
										// When a client queue is full the oldest frame is dropped
										// first; with 20 queued, frame 21 evicts frame 1.
										if(!queue.offer(newflvdata)){//队列已满则丢弃最旧的数据后再添加
											queue.poll();
											queue.offer(newflvdata);
										}
									}else {
										// An entry whose queue is null cannot receive frames, so
										// it is removed from the shared map.
										iter.remove();
									}
								}
							}						
							
						}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
			//若收集线程终止则链表全部清空
			if (clientsHashMap != null) {
				Iterator<Entry<String, ClientInfo>> iter =  clientsHashMap.entrySet().iterator(); 
				while (iter.hasNext()) { 
					Entry<String, ClientInfo> entry = iter.next(); 
					String key = entry.getKey(); 
					ClientInfo clientInfo = entry.getValue();
					LinkedBlockingQueue<FLVData> queue = clientInfo.getFlvdataqueue();
					if (queue != null) {
						queue.clear();
					}
					clientsHashMap.remove(key);
				}
				clientsHashMap.clear();
				clientsHashMap = null;
			}

		}
	}

}
