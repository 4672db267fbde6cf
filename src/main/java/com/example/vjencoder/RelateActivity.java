/*
 * Lets the user pick a discovered device, enter its password and fetch its RTMP URL list,
 * returning them as the activity result. addressInfoList is shared by NSDListenFound and the list
 * adapter, and a REFRESH message redraws the list. Choosing an item opens the password panel; OK
 * asks NSDListenFound to resolve the address, and the main-thread handler then chains port lookup,
 * a TestConnect thread and, on success, GetRtmpUrls threads. relateStatus carries the last
 * reported outcome to TestConnectEnd, which finishes with ConnectDevice=true or shows an error and
 * re-enables the list.
 */
package com.example.vjencoder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.vjencoder.thread.RelateConnectThread;
import com.example.vjencoder.thread.RelateGetPortThread;
import com.example.vjencoder.util.AddressInfo;
import com.example.vjencoder.util.ConnectionNetwork;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.NSDListenFound;
import com.example.vjencoder.util.RelateListAdapter;
import com.example.vjencoder.util.RtmpUrlsInfo;

import java.util.ArrayList;

public class RelateActivity extends Activity implements View.OnClickListener{
	private int wid = 0;
	private int hei = 0;
	/**
	 * Width basis for both the window and ShowMyDialog: 40%, 50% or all of the display width.
	 */
	private int setwid = 0;
	private ListView listview;
	private TextView closeTextView;
	private RelativeLayout relativelayout_connect;
	private TextView textview_devicename;
	private EditText edittext_password;
	private Button button_cancle;
	private Button button_ok;
	private ArrayList<AddressInfo> addressInfoList;
	private RelateListAdapter relateListAdapter;
	private Handler handler;
	private NSDListenFound nsdListenFound;
	/**
	 * Device chosen from the list; address resolution, port lookup, both connect threads and
	 * rtmpUrl all use this same object.
	 */
	private AddressInfo rtmpAddressInfo;
	private String password;
	/**
	 * Last outcome reported by a connect thread; each item click sets it to 0, which matches no
	 * status case.
	 */
	private int relateStatus = 0;
	private RelateConnectThread connectThread;
	/**
	 * false during the TestConnect phase, true once it succeeded and GetRtmpUrls runs are in
	 * progress; it selects the branch in TestConnectEnd.
	 */
	private boolean testconnect = false;
	/**
	 * GetRtmpUrls retries used so far; reset to 0 only after giving up.
	 */
	private int getRtmpUrlsCount = 0;
	private String rtmpUrl;
	private Dialog dialog;
	private ConnectionNetwork connectionNetwork;
	/**
	 * Passed to every RelateConnectThread and returned as the RtmpUrls extra on success.
	 */
	private ArrayList<RtmpUrlsInfo> rtmpUrlsList; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        wid = d.getWidth();
        hei = d.getHeight();
        WindowManager.LayoutParams p = getWindow().getAttributes(); //获取对话框当前的参数值
        // Above 1200 px the window is 40% wide by 60% high (1920x1080 gives 768x648), above 800 px
        // 50% by 70%, otherwise full screen; dimAmount 0 leaves the content behind undimmed.
        if(wid > 1200)
        {
        	setwid = (int) (wid * 0.4);
        	p.height = (int) (hei * 0.6);
	        p.width = (int) (wid * 0.4);
	        p.dimAmount=0.0f;
        }
        else if (wid > 800)
        {
        	setwid = (int) (wid * 0.5);
        	p.height = (int) (hei * 0.7);
	        p.width = (int) (wid * 0.5);
	        p.dimAmount=0.0f;
        }
        else
        {
        	setwid = wid;
        	p.height = hei;
	        p.width = wid;
	        p.dimAmount=0.0f;
        }
        getWindow().setAttributes(p);     //设置生效
		setContentView(R.layout.activity_relate);
		InitView();
		
	}
	private void InitView()
	{
		listview = (ListView)findViewById(R.id.listview_relate);
		closeTextView = (TextView)findViewById(R.id.textview_realte_close);
		relativelayout_connect = (RelativeLayout)findViewById(R.id.relativelayout_realte_connect);
		textview_devicename = (TextView)findViewById(R.id.textview_relate_devicename);
		edittext_password = (EditText)findViewById(R.id.editText_relate_password);
		button_cancle = (Button)findViewById(R.id.button_relate_cancle);
		button_ok = (Button)findViewById(R.id.button_relate_ok);
		closeTextView.setOnClickListener(this);
		button_cancle.setOnClickListener(this);
		button_ok.setOnClickListener(this);
		
		addressInfoList = new ArrayList<AddressInfo>();
		// Built in onCreate, so it runs on the main thread and the worker threads' messages are
		// handled on the UI thread. TESTCONNECT_* status messages only record relateStatus; the UI
		// reacts when TESTCONNECT_END arrives.
		handler = new Handler()//主线程Hadler
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what)
				{
					case MyStatus.REFRESH://获得一个主机列表
						relateListAdapter.notifyDataSetChanged();
						break;
					case MyStatus.NSDGETHOST_ERROR:
						//获取主机地址失败
						ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_gethost_error), getString(R.string.pushauthorize_sure));	
						listview.setEnabled(true);
						closeTextView.setEnabled(true);
						break;
					case MyStatus.NSDGETHOST_SUCCESS:
						//获取主机地址成功
						new RelateGetPortThread(handler,rtmpAddressInfo).start();
						break;
					//连接结束处理
					case MyStatus.TESTCONNECT_END:
						TestConnectEnd();
						break;
					
					case MyStatus.GETPORTERROR:
						ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_getport_error), getString(R.string.pushauthorize_sure));
						listview.setEnabled(true);
						closeTextView.setEnabled(true);
						break;
					
					//授权密码
					case MyStatus.TESTCONNECT_PASSWORDERROR:
						relateStatus = MyStatus.TESTCONNECT_PASSWORDERROR;
						break;
					//网络
					case MyStatus.TESTCONNECT_NETWORKERROR:
						relateStatus = MyStatus.TESTCONNECT_NETWORKERROR;
						break;
					//连接不到服务器
					case MyStatus.TESTCONNECT_INTERNAL_ERROR:
						relateStatus = MyStatus.TESTCONNECT_INTERNAL_ERROR;
						break;
					//超时
					case MyStatus.TESTCONNECT_TIMEOUT:
						relateStatus = MyStatus.TESTCONNECT_TIMEOUT;
						break;
					//SSL连接成功
					case MyStatus.TESTCONNECT_SUCCESS:
						relateStatus = MyStatus.TESTCONNECT_SUCCESS;
						break;
						
					case MyStatus.GETPORTSUCCESS://授权密码验证ok,开始连接
						// Returns to the TestConnect phase before the first connect thread, so
						// TestConnectEnd reads its outcome as a password test.
						testconnect = false;
						//开始连接
						String host = rtmpAddressInfo.getHostAddress();
						String port = rtmpAddressInfo.getPort();
						rtmpUrl = "http://"+host+":"+port;
						connectThread = new RelateConnectThread(handler, rtmpAddressInfo, password,"TestConnect",rtmpUrlsList);
						connectThread.start();
						break;
						
					case MyStatus.GETRTMPURLS_SUCCESS://获取到rtmpurl
						relateStatus = MyStatus.GETRTMPURLS_SUCCESS; 
						break;
					
					default:
						break;
				}
				
			}
		};
		relateListAdapter = new RelateListAdapter(this,addressInfoList);
		listview.setAdapter(relateListAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Clears the previous attempt's outcome before a new device is chosen.
				relateStatus = 0;
				rtmpAddressInfo = addressInfoList.get(position);
				// Entries without a name are ignored and the panel does not open.
				if(rtmpAddressInfo.getName()!=null)
				{
					textview_devicename.setText(rtmpAddressInfo.getName());
					edittext_password.setText("");
					relativelayout_connect.setVisibility(View.VISIBLE);
					// The list and close link stay disabled until cancel, back or the end of the
					// chain re-enables them.
					listview.setEnabled(false);
					closeTextView.setEnabled(false);
				}
			}
		});
		nsdListenFound = new NSDListenFound(this, handler, addressInfoList);
		nsdListenFound.discoverService();
		
		rtmpUrlsList = new ArrayList<RtmpUrlsInfo>();
		connectionNetwork = new ConnectionNetwork(RelateActivity.this);
	}

	@Override
	public void onClick(View v) {
		if(v == closeTextView)
		{//关闭界面
			Intent intent = new Intent();
			intent.putExtra("ConnectDevice", false);
			setResult(RESULT_OK, intent);
			finish();
		}
		else if(v == button_cancle)
		{//取消连接
			relativelayout_connect.setVisibility(View.INVISIBLE);
			listview.setEnabled(true);
			closeTextView.setEnabled(true);
		}
		else if(v == button_ok)
		{//确定连接，输入密码
			password = edittext_password.getText().toString();
			// An empty password stops here with a dialog; the password is not trimmed.
			if(password==null||password.length() <= 0)
			{
				ShowMyDialog(getString(R.string.authorize_copy_title),getString(R.string.relate_password_null),getString(R.string.pushauthorize_sure));
				
			}
			else
			{
				if(!connectionNetwork.isConnect())
				{//判断是否连接网络成功
					ShowMyDialog(getString(R.string.relate_tips_title),getString(R.string.relate_network_error),getString(R.string.pushauthorize_sure));
				}
				else
				{
					if(rtmpAddressInfo!=null)
					{
						// Starts the chain that continues in the handler at NSDGETHOST_SUCCESS.
						nsdListenFound.NSDConnectGetAddress(rtmpAddressInfo);
					}
					else
					{
						ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_gethost_error), getString(R.string.pushauthorize_sure));
					}
					// The panel hides, but the list stays disabled while the chain runs.
					relativelayout_connect.setVisibility(View.INVISIBLE);
				}
				
			}
		}
	}
	/**
	 * Runs on each TESTCONNECT_END and reads only relateStatus, so it depends on that run's status
	 * message having been handled first; the handler processes messages in the order they are
	 * posted. In the TestConnect phase, success starts the first GetRtmpUrls thread, and any other
	 * status shows its dialog and re-enables the list; status 0 shows nothing.
	 */
	private void TestConnectEnd()
	{
		if(!testconnect)
		{//密码授权测试连接
			switch (relateStatus)
			{
				//授权密码错误
				case MyStatus.TESTCONNECT_PASSWORDERROR:
					ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_password_error), getString(R.string.pushauthorize_sure));
					break;
				//网络
				case MyStatus.TESTCONNECT_NETWORKERROR:
					ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_network_error), getString(R.string.pushauthorize_sure));
					break;
				
				//SSL连接成功
				case MyStatus.TESTCONNECT_SUCCESS:
						testconnect = true;
						connectThread = new RelateConnectThread(handler, rtmpAddressInfo, password,"GetRtmpUrls",rtmpUrlsList);
						connectThread.start();
					break;
				//请求超时	
				case MyStatus.TESTCONNECT_TIMEOUT:
					//请求超时		
					ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_request_timeout), getString(R.string.pushauthorize_sure));
					break;
				//接不到服务器	
				case MyStatus.TESTCONNECT_INTERNAL_ERROR:
					ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_notconnect_server), getString(R.string.pushauthorize_sure));
					break;
				
				default:
					break;
			}
			listview.setEnabled(true);
			closeTextView.setEnabled(true);
			
		}
		else
		{//http连接
			// A failed GetRtmpUrls run is retried while the counter is below 5: one attempt plus
			// up to five retries, six in all, before the last relateStatus is shown.
			if(relateStatus == MyStatus.GETRTMPURLS_SUCCESS)
			{//获取到rtmpurl终止
				Intent intent = new Intent();
				intent.putExtra("ConnectDevice", true);
				intent.putExtra("HTTPUrl", rtmpUrl);
				intent.putExtra("RelatePassword", password);
				// The URL list travels as a parcelable list, together with the HTTP URL and the
				// password that worked.
				intent.putParcelableArrayListExtra("RtmpUrls", rtmpUrlsList);
				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{//最多重试5次
				if(getRtmpUrlsCount < 5)
				{
					getRtmpUrlsCount++;
					connectThread = new RelateConnectThread(handler, rtmpAddressInfo, password,"GetRtmpUrls",rtmpUrlsList);
					connectThread.start();
				}
				else
				{
					switch (relateStatus)
					{
						case MyStatus.TESTCONNECT_PASSWORDERROR:
							//授权密码错误
							ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_password_error), getString(R.string.pushauthorize_sure));
							break;
						
						case MyStatus.TESTCONNECT_NETWORKERROR:
							//网络
							ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_network_error), getString(R.string.pushauthorize_sure));
							break;
						
						case MyStatus.TESTCONNECT_TIMEOUT:	
							//请求超时
							ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_request_timeout), getString(R.string.pushauthorize_sure));
							break;
						
						case MyStatus.TESTCONNECT_INTERNAL_ERROR:
							//接不到服务器
							ShowMyDialog(getString(R.string.relate_tips_title), getString(R.string.relate_getrtmpurl_error), getString(R.string.pushauthorize_sure));
							break;
						default:
							break;
					}
					
					listview.setEnabled(true);
					closeTextView.setEnabled(true);
					// Resetting here gives the next device or attempt the full five retries again.
					getRtmpUrlsCount = 0;
				}
					
			}				
		}
	}
	/**
	 * Shows nothing when both title and message are null. When only one text is given, it goes
	 * into the title view and the message view is hidden. Any dialog still showing is cancelled
	 * first, so at most one is up.
	 */
	private void ShowMyDialog(String title,String message,String negativeBtnMsg)
	{
		
		if(title!=null||message!=null)
		{
			if(dialog != null && dialog.isShowing())
			{
				dialog.cancel();
			}
			dialog = new Dialog(this,R.style.AutoDialog);
			View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
			TextView dialogtitle = (TextView)contentView.findViewById(R.id.textview_dialoglayout_title);
			TextView dialogmsg = (TextView)contentView.findViewById(R.id.textview_dialoglayout_message);
			Button dialogNegativeButton = (Button)contentView.findViewById(R.id.button_dialoglayout_NegativeButton);
				
			if(title==null&&message!=null)
			{
				dialogmsg.setVisibility(View.GONE);
				dialogtitle.setText(message);
			}
			else if(title!=null&&message==null)
			{
				dialogmsg.setVisibility(View.GONE);
				dialogtitle.setText(title);
			}
			else
			{
				dialogtitle.setText(title);
				dialogmsg.setText(message);
			}
			dialogNegativeButton.setText(negativeBtnMsg);
			dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog.isShowing())
					{
						dialog.cancel();
					}
				}
			});
			dialog.setContentView(contentView);
			dialog.show();
			// Width is applied after show(): setwid minus 100 when that still exceeds 600 px, so
			// 768 gives 668, while 512 stays 512.
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			if((setwid-100)>600)
			{
				params.width = setwid-100;
			}
			else
			{
				params.width = setwid;
			}
			dialog.getWindow().setAttributes(params);
			dialog.getWindow().setBackgroundDrawableResource(R.color.newtransparent);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back hides the password panel if it is open, otherwise closes with
			// ConnectDevice=false like the close link. super.onKeyDown is never called, and false
			// is returned for every key.
			if(keyCode==KeyEvent.KEYCODE_BACK)
			{
				if(relativelayout_connect.getVisibility()==View.VISIBLE)
				{
					relativelayout_connect.setVisibility(View.INVISIBLE);
					listview.setEnabled(true);
					closeTextView.setEnabled(true);
				}
				else
				{
					Intent intent = new Intent();
					intent.putExtra("ConnectDevice", false);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
        return false;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping ends discovery and drops the object; onRestart creates a new one on the same
		// handler and list, so the shared list keeps its entries.
		if(nsdListenFound!=null)
		{
			nsdListenFound.unregisterService();
			nsdListenFound=null;
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		nsdListenFound = new NSDListenFound(this, handler, addressInfoList);
		nsdListenFound.discoverService();
	}
	
	
}
