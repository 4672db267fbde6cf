/*
 * Dialog-style screen that collects a user name and password and keeps them in the USER
 * preferences. onCreate sizes the window from the display, then pre-fills the check box and both
 * fields from NAME and PASS when RECORD was saved as true. OK saves through RecordNameAndPass and
 * closes; Cancel closes without writing.
 */
package com.example.vjencoder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class PushAuthorizeActivity extends Activity {
	private EditText edittext_username,edittext_passwd;
	private CheckBox checkbox_record;
	private Button button_cancel,button_ok;
	private SharedPreferences sp;
	private int wid = 0;
	private int hei = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  
        wid = d.getWidth();
        hei = d.getHeight();
        WindowManager.LayoutParams p = getWindow().getAttributes(); //获取对话框当前的参数值
        // Above 1200 px wide the window takes 70% of each dimension (1920x1080 gives 1344x756),
        // above 800 px 80% (1024x600 gives 819x480), otherwise the full display.
        if(wid > 1200)
        {
        	p.height = (int) (hei * 0.7);
	        p.width = (int) (wid * 0.7);
        }
        else if (wid > 800)
        {
        	p.height = (int) (hei * 0.8);
	        p.width = (int) (wid * 0.8);
        }
        else
        {
        	p.height = hei;
	        p.width = wid;
        }
        getWindow().setAttributes(p);     //设置生效
		setContentView(R.layout.activity_push_authorize);
		
		edittext_username = (EditText) findViewById(R.id.pushauthorize_edittext_username);
		edittext_passwd = (EditText) findViewById(R.id.pushauthorize_edittext_passwd);
		checkbox_record = (CheckBox) findViewById(R.id.pushauthorize_checkbox_record);
		button_cancel = (Button) findViewById(R.id.pushauthorize_button_camcel);
		button_ok = (Button) findViewById(R.id.pushauthorize_button_ok);
		
		sp = getSharedPreferences("USER", MODE_PRIVATE);
		boolean remind = sp.getBoolean("RECORD", false);
		// Stored values are shown only when RECORD is true; otherwise the fields start empty even
		// if NAME and PASS exist.
		if(remind)
		{
			checkbox_record.setChecked(remind);
			String name = sp.getString("NAME", "");
			String pass = sp.getString("PASS", "");
			if(name!=null)
			{
				edittext_username.setText(name);
			}
			if(pass!=null)
			{
				edittext_passwd.setText(pass);
			}
		}
		button_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		button_ok.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				RecordNameAndPass();
				finish();
			}
		});
		
	}
	/**
	 * Writes the check box state to RECORD and always writes the trimmed name and password, so
	 * unchecking the box only stops the pre-fill next time; the values stay in USER.
	 */
	public void RecordNameAndPass()
	{
		String name = edittext_username.getText().toString().trim();
		String pass = edittext_passwd.getText().toString().trim();
		if(sp==null)
		{
			sp = getSharedPreferences("USER", MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("RECORD", checkbox_record.isChecked());
		if(name != null)
		{
			editor.putString("NAME", name);
		}
		if(pass!=null)
		{
			editor.putString("PASS", pass);
		}
		editor.commit();
	}
}
