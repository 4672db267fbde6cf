/*
 * Shows a settings dialog whose window size depends on screen width, with a ViewPager holding a
 * parameter page and an advanced page that both edit one shared SetUpInfo. The radio group and the
 * pager keep each other in step, and the selected tab decides which page Reset clears. Confirm
 * saves both pages into setupInfo and returns it to the caller as the SetInfo extra with
 * RESULT_OK, while Cancel just closes the activity.
 */
package com.example.vjencoder;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.vjencoder.util.AdvancedFragment;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.ParameterFragment;
import com.example.vjencoder.util.SetUpInfo;
import com.example.vjencoder.util.SettingFragmentPagerAdapter;

import java.util.ArrayList;

public class SettingActivity extends FragmentActivity implements View.OnClickListener{
	private ViewPager viewPager;
	private RadioGroup radiogroup;
	private RadioButton radioButton_parameter;
	private RadioButton radioButton_advanced;
	private TextView reset;
	private TextView cancel;
	private TextView determine;
	private ParameterFragment parameterFrament;
	private AdvancedFragment advancedFragment;
	private  ArrayList<Fragment>fragmentArrayList;
	private SettingFragmentPagerAdapter pagerAdapter;
	private RadioButton radiobutton[];
	private int wid = 0;     //窗口宽度
	private int hei = 0;	//窗口高度
	private int appmode = MyStatus.APPMODE_PLUGFLOW;
	public SetUpInfo setupInfo = null;
	/**
	 * True while the parameter tab is checked; set by the radio group listener and read by
	 * Resetinfo to choose the page to reset.
	 */
	private boolean parameter = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the window setup comes first
		// in onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		WindowManager m= getWindowManager();
		Display d =m.getDefaultDisplay();   
		wid = d.getWidth();
		hei = d.getHeight();
		
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// A 1920x1080 display gives a 1344x756 window at 70%, a 1024x768 display gives 819x614 at
		// 80%, and widths of 800 or less use the full screen; the int casts truncate.
		if(wid > 1200){
			p.height = (int) (hei * 0.7);   
			p.width = (int) (wid * 0.7);
			p.dimAmount = 0.0f;
		}else if(wid > 800){
			p.height = (int) (hei * 0.8);   
			p.width = (int) (wid * 0.8);
			p.dimAmount = 0.0f;
		}else{
			p.height = hei;
			p.width = wid;
			p.dimAmount = 0.0f;
		}
		getWindow().setAttributes(p);
	
		setContentView(R.layout.layout_setting);
		Intent intent = getIntent();
		if (intent != null) {
			// Without an intent or the extra, appmode keeps the default of APPMODE_PLUGFLOW.
			appmode = intent.getIntExtra("AppMode", MyStatus.APPMODE_PLUGFLOW);
		}		
		InitView();
	}


	@Override
	public void onClick(View v) {
	  int id = v.getId();
	  switch (id) {
	  // Closes without saving, so the caller gets the default canceled result.
	  case R.id.textview_cancle:
		  
		  this.finish();
		  break;
	  case R.id.textview_reset:
		  Resetinfo();
		  break;
		  
	   case R.id.textview_define:
		   OnClickDetermine();
		   break;
	
	default:
		break;
	}
		
			
	}

     public void InitView() {
    

    	// 软键盘弹起后按其占用高度调整底部边距
    	 TextView textview_setting_height = (TextView) findViewById(R.id.textview_setting_height);
    	 // With a 1920-pixel root and a visible frame ending at 1200, the spacer gets a 720-pixel
    	 // bottom margin; with the keyboard hidden the difference is 0.
    	 final View decorView = getWindow().getDecorView();
    	 if(null != decorView ) {
    	 ViewTreeObserver observer = decorView.getViewTreeObserver();  
    	 observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
    	 @Override  
    	 public void onGlobalLayout() {  
    	 Rect r = new Rect();  
    	 decorView.getWindowVisibleDisplayFrame(r);  
    	 int screenHeight = decorView.getRootView().getHeight();  
    	 int heightDifference = screenHeight - r.bottom;  
    	 FrameLayout.LayoutParams r1 = (FrameLayout.LayoutParams) textview_setting_height.getLayoutParams();
    	 if (r1 != null) {
    	 r1.setMargins(0, 0, 0, heightDifference);
    	 }
    	 textview_setting_height.requestLayout();  
    	   }  
    	 });  
    	 }  
    
    	viewPager = (ViewPager) findViewById(R.id.viewpager_setting);
		radiogroup = (RadioGroup)findViewById(R.id.radiogroup_setting);
		radioButton_parameter = (RadioButton) findViewById(R.id.radiobutton_parameter);
		radioButton_advanced = (RadioButton) findViewById(R.id.radiobutton_advanced);
		// Indexed by page position, so entry 0 must stay the parameter button and entry 1 the
		// advanced one, matching the fragment order below.
		radiobutton = new RadioButton[]{radioButton_parameter,radioButton_advanced};
		reset = (TextView) findViewById(R.id.textview_reset);
		cancel = (TextView) findViewById(R.id.textview_cancle);
		determine = (TextView) findViewById(R.id.textview_define);
		reset.setOnClickListener(this);
		cancel.setOnClickListener(this);
		determine.setOnClickListener(this);

		// Both fragments get this same object, so whatever each page saves ends up in the one
		// SetUpInfo returned by OnClickDetermine.
		setupInfo = new SetUpInfo();
		parameterFrament = ParameterFragment.newInstance(setupInfo,appmode,"RTMP","PREVIEWSIZES");
		advancedFragment = AdvancedFragment.newInstance(setupInfo,"RTMP");
		fragmentArrayList = new  ArrayList<Fragment>();
		fragmentArrayList.add(parameterFrament);
		fragmentArrayList.add(advancedFragment);
		pagerAdapter = new SettingFragmentPagerAdapter(getSupportFragmentManager(),fragmentArrayList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Checking the button fires the radio group listener, which updates the parameter
				// flag and sets the pager to the page already shown.
				radiobutton[arg0].setChecked(true);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 if (checkedId == R.id.radiobutton_advanced) {
					viewPager.setCurrentItem(1);
					parameter =false;
				} else {
					viewPager.setCurrentItem(0);
					parameter = true;
				}

			}
		});

	}
     
     
     /**
      * 跳转到项目授权页面
      */
     public void PushAuthorize() {

    	 
    	 // Unlike OnClickDetermine, no result is set before finishing.
    	 SaveInfo();
    	 Intent intent = new Intent(this, PushAuthorizeActivity.class);
    	 startActivity(intent);
    	 this.finish();
     }
    /**
     * 重置设置
     */
     private void Resetinfo() {
    	 
    	 // Only the selected page is reset; if the parameter tab is checked but its fragment is
    	 // null, the advanced page is reset instead.
    	 if (parameter && parameterFrament != null) {
			parameterFrament.ResetInfo();
		} else if(advancedFragment!=null) {
			advancedFragment.ResetInfo();
		}
	}
     /**
      * 保存设置
      */
     public void SaveInfo () {
 		// Both pages are saved whichever tab is shown, so edits on the hidden page are kept too.
 		if (parameterFrament != null) {
			parameterFrament.SaveInfo();
		}
 		if(advancedFragment!=null) {
 			advancedFragment.SaveInfo();
 		}
 		
 	}
	/**
	 * 确认设置
	 */
	public void OnClickDetermine() {
		// Saving first writes the pages' values into setupInfo before it goes into the result
		// intent.
		SaveInfo();
	    Intent intent = new Intent();
	    intent.putExtra("SetInfo", setupInfo);
	    SettingActivity.this.setResult(RESULT_OK, intent);
	    SettingActivity.this.finish();
	}

}
