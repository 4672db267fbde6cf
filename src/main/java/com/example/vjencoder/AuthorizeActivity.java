/*
 * Checks an activation code against a value derived from the device's Wi-Fi MAC address. onCreate
 * normalizes the MAC, hashes it with DES.getmd5 and shows the first 16 characters as the device
 * code, which the copy button puts on the clipboard. Paste fills the authorization field from the
 * clipboard, and the authorize button accepts the input only if it equals DES.encode of that code.
 * On a match it stores the input and returns an Author=true result.
 */
package com.example.vjencoder;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.example.vjencoder.util.DES;
import com.example.vjencoder.util.WhiteDialog;

public class AuthorizeActivity extends Activity implements View.OnClickListener {
	private Button bt_copy,bt_paste,bt_authorize,bt_later;
	private EditText et_encoding,et_authorize;
	private ClipboardManager cm;
	private WhiteDialog myDialog;
	/**
	 * Device code kept for the authorize check; it stays null when no MAC or hash was obtained,
	 * and then every authorize attempt shows the failure dialog.
	 */
	private String md5;
	/**
	 * Normalized MAC, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
	 */
	private String mac_s;
	private String authorize;
	private int dialogwidth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_authorize);
		
		et_encoding=(EditText)findViewById(R.id.edittext_encoding);
		et_authorize=(EditText)findViewById(R.id.edittext_authorize);
		bt_copy=(Button)findViewById(R.id.button_copy);
		bt_paste=(Button)findViewById(R.id.button_stick);
		bt_authorize=(Button)findViewById(R.id.button_authorize);
		bt_later=(Button)findViewById(R.id.button_later);
		
		bt_copy.setOnClickListener(this);
		bt_paste.setOnClickListener(this);
		bt_authorize.setOnClickListener(this);
		bt_later.setOnClickListener(this);
			
		//获取MAC
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager or missing connection info leaves mac_s null, so no device code is
		// shown.
		WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());
		
		if (null != info) 
	 	{
		 	String fistmac = info.getMacAddress(); // 获得mac地址
		 	String mac3 = null;
            String mac4 = null;
	 	 	if (null != fistmac) 
	 	 	{
	 	 		if(fistmac.contains(":"))
        		{
        			mac3 = fistmac.replace(":","");
        		}
        		else
        		{
        			mac3 = fistmac;
        		}
	 	 		
	 	 		if(mac3!=null)
        		{
        			mac4 = mac3.toUpperCase().trim();
        			mac_s = mac4;
        		}
	 	 	}
		}
		
		if(mac_s!=null)
		{
			String mymd5 = DES.getmd5(mac_s);
			if(mymd5!=null)
			{
				md5 = mymd5.substring(0,16).trim();
				et_encoding.setText(md5);
			}
		}
		
		myDialog=new WhiteDialog(AuthorizeActivity.this);
		float appscale = getResources().getDisplayMetrics().density;
		// Converts 250 dp to pixels with rounding: at density 1.5 this is (int)(375 + 0.5) = 375,
		// at 2.0 it is 500.
		dialogwidth = (int)(250 * appscale + 0.5f);
	}
	
	@Override
	public void onClick(View v) {
		if(v == bt_copy)
		{//拷贝
			String copy = et_encoding.getText().toString().trim();
			if(copy!=null)
			{
				cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData myClip;
				// Copies the displayed text rather than md5, as plain text with label "test", then
				// confirms with a dialog.
				myClip = ClipData.newPlainText("test", copy);
				cm.setPrimaryClip(myClip);
				myDialog.ShowDialog(getString(R.string.authorize_copy_title),getString(R.string.authorize_copy_msg),getString(R.string.authorize_button),null,null,null,null,null,dialogwidth);
			}
		}
		else if(v == bt_paste)
		{//粘贴
			// cm is only set by the copy branch, so paste fetches the service itself when copy was
			// never pressed.
			if(cm==null)
			{
				cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			}
			ClipData clip = cm.getPrimaryClip();
			if(clip != null)
			{
				// Only the first clip item is read; getText is null for an item without text, and
				// the field is then left unchanged.
				ClipData.Item item = clip.getItemAt(0);
				if(item!=null)
				{
					CharSequence pasteinfo = item.getText();
					if(pasteinfo!=null)
					{
						String paste = pasteinfo.toString().trim();
						if(paste!=null)
						{
							et_authorize.setText(paste);
						}
					}
				}
			}
		}
		else if(v == bt_authorize)
		{//授权
			
			authorize = et_authorize.getText().toString().trim();
			if(authorize!=null&&md5!=null)
			{
				try
				{
					// The expected code is recomputed from md5 on every press; an exception from
					// the encoder is treated as a failed authorization.
					String myauthorize = DES.encode(md5).trim();
					if(myauthorize.equals(authorize))
					{//记录授权码
						// The accepted code goes to preference file AUTHORIZE under KEY, written
						// synchronously by commit before the result is set.
						SharedPreferences sp = getSharedPreferences("AUTHORIZE", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("KEY", authorize);
						editor.commit();
						Intent intent = new Intent();
						intent.putExtra("Author", true);
						// -1 is the value of Activity.RESULT_OK.
						setResult(-1, intent);
						finish();
					}
					else
					{
						myDialog.ShowDialog(getString(R.string.authorize_fail_title),getString(R.string.authorize_fail_msg),getString(R.string.authorize_button),null,null,null,null,null,dialogwidth);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();	
					myDialog.ShowDialog(getString(R.string.authorize_fail_title),getString(R.string.authorize_fail_msg),getString(R.string.authorize_button),null,null,null,null,null,dialogwidth);
				}
			}
			else
			{
				myDialog.ShowDialog(getString(R.string.authorize_fail_title),getString(R.string.authorize_fail_msg),getString(R.string.authorize_button),null,null,null,null,null,dialogwidth);
			}
		}
		else if(v == bt_later)
		{//下次再说
			finish();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(myDialog!=null&&myDialog.dialogIsShowing()){
			myDialog.dialogCancel();
		}
	}
	
}
