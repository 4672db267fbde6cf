/*
 * Builds a dialog from the dialog_layout resource with a title, an optional message and one to
 * three buttons, then sizes its window and shows it. The object keeps only the newest dialog in
 * its field. ShowDialog cancels any dialog still showing before replacing it, and dialogCancel and
 * dialogIsShowing act on whatever the field holds. Any button shown without a listener gets one
 * that cancels the dialog.
 */
package com.example.vjencoder.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.example.vjencoder.R;

public class WhiteDialog{
	private Dialog dialog;	
	private Context context;
	private int width=650;
	
	public WhiteDialog(Context context) {
		this.context=context;
	}

	/**
	 * 
	 * 
	 * @param title // 标题 
	 * @param msg //　显示消息内容（　字符串 ）
	 * @param nagativeName　negativeButton 名称
	 * @param nagativeOnClickListener　 negativeButton事件
	 * @param neutralName　　 中间按钮名称
	 * @param neutralOnClicklistener　中间按钮事件
	 * @param positiveName　positiveButton 名称
	 * @param positiveOnClickListener　positiveButton 事件
	 * @param dialogWidth　窗口宽度｛　大于300时使用该宽度，否则使用默认大小｝
	 */
	public void ShowDialog(String title,String msg,String nagativeName,View.OnClickListener nagativeOnClickListener,String neutralName,View.OnClickListener neutralOnClicklistener,String positiveName,View.OnClickListener positiveOnClickListener,int dialogWidth) {
	       // When both title and msg are null, nothing is built and any previous dialog stays as
	       // it was.
	       if(title!=null||msg!=null){
	    	   if(dialog!=null&&dialog.isShowing()){
	    		   dialog.cancel();
	    	   }
			   dialog= new Dialog(context,R.style.AutoDialog);
			   View contentView=LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
			   TextView dialogtitle=(TextView) contentView.findViewById(R.id.textview_dialoglayout_title);
			   TextView dialogmsg=(TextView) contentView.findViewById(R.id.textview_dialoglayout_message);
			   Button dialogNegativeButton=(Button) contentView.findViewById(R.id.button_dialoglayout_NegativeButton);
			   Button dialogNeutralButton=(Button) contentView.findViewById(R.id.button_dialoglayout_NeutralButton);
			   Button dialogPositiveButton=(Button) contentView.findViewById(R.id.button_dialoglayout_PositiveButton);
			   
			   // When only one text is given, it goes into the title view and the message view is
			   // hidden, so a lone message appears in the title position.
			   if(title==null&&msg!=null){
				   dialogmsg.setVisibility(View.GONE);
				   dialogtitle.setText(msg);
			   }else if(title!=null&&msg==null){
				   dialogmsg.setVisibility(View.GONE);
				   dialogtitle.setText(title);
			   }else{
				   dialogtitle.setText(title);
				   dialogmsg.setText(msg);
			   }
			   
			   // Only four button combinations are handled: negative alone, positive alone,
			   // negative with positive, and all three. Any other mix, such as neutral alone or
			   // all names null, sets no button text or listener and leaves the buttons as the
			   // layout has them.
			   if(nagativeName!=null&&positiveName==null&&neutralName==null){
				    dialogNegativeButton.setText(nagativeName);
				    if(nagativeOnClickListener!=null){
				    	 dialogNegativeButton.setOnClickListener(nagativeOnClickListener);
				    }else{
				    	 dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									  // Reads the dialog field when clicked, so it cancels
									  // whichever dialog this object holds at that moment.
									  if(dialog.isShowing()){
						             			dialog.cancel();
						             	 }
								}
							});
				    }
			   }else if(nagativeName==null&&positiveName!=null&&neutralName==null){
				    // A lone positive button reuses the negative button view, giving it the
				    // positive text and listener; the positive view itself is left untouched.
				    dialogNegativeButton.setText(positiveName);
				    if(positiveOnClickListener!=null){
				    	 dialogNegativeButton.setOnClickListener(positiveOnClickListener);
				    }else{
				    	 dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									  if(dialog.isShowing()){
						             			dialog.cancel();
						             	 }
								}
							});
				    }
			   }else if(nagativeName!=null&&positiveName!=null&&neutralName==null){
				    dialogNegativeButton.setText(nagativeName);
				    dialogPositiveButton.setText(positiveName);
				    // The positive view is made visible only in the two- and three-button cases,
				    // where each button also gets a left, right or center background.
				    dialogPositiveButton.setVisibility(View.VISIBLE);
				    dialogNegativeButton.setBackgroundResource(R.drawable.buttonleft_white_gray);
				    dialogPositiveButton.setBackgroundResource(R.drawable.buttonright_white_gray);
				    
				    if(nagativeOnClickListener!=null){
				    	 dialogNegativeButton.setOnClickListener(nagativeOnClickListener);
				    }else{
				    	 dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									  if(dialog.isShowing()){
						             			dialog.cancel();
						             	 }
								}
							});
				    }
				    if(positiveOnClickListener!=null){
				    	 dialogPositiveButton.setOnClickListener(positiveOnClickListener);
				    }else{
				    	 dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									  if(dialog.isShowing()){
						             			dialog.cancel();
						             	 }
								}
							});
				    }
			   }else if(nagativeName!=null&&positiveName!=null&&neutralName!=null){
				    dialogNegativeButton.setText(nagativeName);
				    dialogPositiveButton.setText(positiveName);
		            dialogNeutralButton.setText(neutralName);
				    dialogPositiveButton.setVisibility(View.VISIBLE);
		            dialogNeutralButton.setVisibility(View.VISIBLE);
		            dialogNegativeButton.setBackgroundResource(R.drawable.buttonleft_white_gray);
				    dialogPositiveButton.setBackgroundResource(R.drawable.buttonright_white_gray);
				    dialogNeutralButton.setBackgroundResource(R.drawable.buttoncenter_white_gray);
                    if(nagativeOnClickListener!=null){
				    	 dialogNegativeButton.setOnClickListener(nagativeOnClickListener);
				    }else{
				    	 dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									  if(dialog.isShowing()){
						             			dialog.cancel();
						             	 }
								}
							});
				    }
				    if(positiveOnClickListener!=null){
				    	 dialogPositiveButton.setOnClickListener(positiveOnClickListener);
				    }else{
				    	 dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									  if(dialog.isShowing()){
						             			dialog.cancel();
						             	 }
								}
							});
				    }
				    if(neutralOnClicklistener!=null){
				    	 dialogNeutralButton.setOnClickListener(neutralOnClicklistener);
				    }else{
				    	dialogNeutralButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								 if(dialog.isShowing()){
					             			dialog.cancel();
					             	 }
							}
						});
				    }
			   }
			   // Widths of 300 or less fall back to 650, so 200 gives 650 while 800 gives 800. The
			   // width field is overwritten on every call that builds a dialog.
			   if(dialogWidth>300){
					  this.width=dialogWidth;
			   }else{
					  this.width=650;
			   }
			   dialog.setContentView(contentView);
			   dialog.show();
			   // The window's layout width, in pixels, is changed after show() and then written
			   // back with setAttributes.
			   WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
			   params.width=this.width;
			   dialog.getWindow().setAttributes(params);
			   dialog.getWindow().setBackgroundDrawableResource(R.color.newtransparent);
		  }
	}
	
	/**
	 * Does nothing when no dialog was ever built or when it is no longer showing.
	 */
	public void dialogCancel(){
		 if(dialog!=null&&dialog.isShowing()){
			 dialog.cancel();
		 }
	}
	
	/**
	 * Returns false before the first ShowDialog call that builds a dialog.
	 */
	public boolean dialogIsShowing(){
		 boolean isshowing=false;
		 if(dialog!=null&&dialog.isShowing()){
			   isshowing=true;
		 }
		 return isshowing;
	}

}
