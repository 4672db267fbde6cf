/*
 * Shows the encoder options (CBR or VBR bitrate mode, H.264 profile and level) and keeps them in a
 * SharedPreferences file and a SetUpInfo object. newInstance puts both into the arguments,
 * onCreate reads them back and opens the preferences, and onCreateView builds the controls in
 * InitView and sets them from the stored values. InitView turns stored MediaCodec constants into
 * spinner positions, and SaveInfo turns positions back into constants. SaveInfo copies them into
 * setupInfo and then writes setupInfo's values to the preferences. SaveInfo and ResetInfo use the
 * views, so they expect onCreateView to have run first.
 */
package com.example.vjencoder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.vjencoder.R;

import java.util.ArrayList;

/**
 * 高级编码参数设置屏幕
 */
public class AdvancedFragment extends Fragment {

	/**
	 * The view fields below are set only in InitView and stay null until onCreateView runs;
	 * SaveInfo checks for that.
	 */
	private TextView textview_profile;
	private TextView textview_level;
	
	private Spinner spinner_profile;
	private Spinner spinner_level;
	
	private CheckBox checkbox_cbr;
	private CheckBox checkbox_vbr;
	
	private ArrayAdapter<String> profileAdapter;
	private ArrayAdapter<String> levelAdapter;
	
	/**
	 * A list position is the index the two switches in InitView and SaveInfo use, and position 0
	 * "none" stands for the stored value 0.
	 */
	private ArrayList<String> profileList;
	private ArrayList<String> levelList;
	
	public Context context;
	/**
	 * Opened in onCreate from the preferences file named by the SPINFONAME argument, with the keys
	 * BITRATEMODE_KEY, PROFILE_KEY and LEVEL_KEY.
	 */
	public SharedPreferences sp;

	/**
	 * Deserialized from the arguments; SaveInfo sets its fields and then stores what its getters
	 * return.
	 */
	public SetUpInfo setupInfo;

	/**
	 * The fragment must be created here, because onCreate reads both bundle keys; a fragment built
	 * without these arguments has getArguments() null and throws in onCreate.
	 */
	public static AdvancedFragment newInstance(SetUpInfo setUpInfo,String spfileName) {
		AdvancedFragment advancedFragment = new AdvancedFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("SETUPINFO", setUpInfo);
		bundle.putString("SPINFONAME", spfileName);
		advancedFragment.setArguments(bundle);
		return advancedFragment;
	}

	/**
	 * Runs before onCreateView, so context, setupInfo and sp are ready when InitView reads the
	 * preferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 context = getActivity();
		 setupInfo = (SetUpInfo) getArguments().getSerializable("SETUPINFO");
		 String infoName = getArguments().getString("SPINFONAME");
		 sp = context.getSharedPreferences(infoName, Context.MODE_PRIVATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout_* attributes on the root element of the layout are not
		// applied; the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.fragment_advanced, null);
		InitView(view);
		return view;
	};
	
	private void InitView(View view){
		spinner_profile = (Spinner)view.findViewById(R.id.spinner_advanced_profile);
		spinner_level = (Spinner)view.findViewById(R.id.spinner_advanced_level);
		
		checkbox_cbr = (CheckBox)view.findViewById(R.id.checkbox_advanced_cbr);
		checkbox_vbr = (CheckBox)view.findViewById(R.id.checkbox_advanced_vbr);
		
		textview_level = (TextView)view.findViewById(R.id.textview_advanced_level);
		textview_profile = (TextView)view.findViewById(R.id.textview_advanced_profile);
		
		// The two listeners keep the boxes exclusive: checking one unchecks the other. The
		// unchecked box then fires its own listener with false, which does nothing, so the two
		// calls do not loop. Both boxes may be clear, which SaveInfo stores as 0.
		checkbox_cbr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked){
						if(checkbox_vbr.isChecked()){
							checkbox_vbr.setChecked(false);
						}
					}
			}
		});
		
		checkbox_vbr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked){
						if(checkbox_cbr.isChecked()){
							checkbox_cbr.setChecked(false);
						}
					}
			}
		});

		// This order must match the profile switches below and in SaveInfo: 1 baseline, 2 main, 3
		// high.
		profileList = new ArrayList<String>();
		profileList.add("none");
		profileList.add("baseline");
		profileList.add("main");
		profileList.add("high");
		
		// Eighteen entries: "none", then the levels in the order the level switches expect.
		levelList = new ArrayList<String>();
		levelList.add("none");
		levelList.add("1.0");
		levelList.add("1.b");
		levelList.add("1.1");
		levelList.add("1.2");
		levelList.add("1.3");
		levelList.add("2.0");
		levelList.add("2.1");
		levelList.add("2.2");
		levelList.add("3.0");
		levelList.add("3.1");
		levelList.add("3.2");
		levelList.add("4.0");
		levelList.add("4.1");
		levelList.add("4.2");
		levelList.add("5.0");
		levelList.add("5.1");
		levelList.add("5.2");
		
		profileAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,profileList);
		levelAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,levelList);
		
		spinner_profile.setAdapter(profileAdapter);
		spinner_level.setAdapter(levelAdapter);
		
		// Before API 21 the bitrate-mode boxes are disabled, but they are still set from the
		// preferences and still read by SaveInfo.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			checkbox_cbr.setEnabled(false);
			checkbox_vbr.setEnabled(false);
		}
		
		// Before API 23 profile and level are disabled in the same way: they show and save the
		// stored values, but the user cannot change them.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			textview_profile.setEnabled(false);
			spinner_profile.setEnabled(false);
			spinner_level.setEnabled(false);
			textview_level.setEnabled(false);
		}
		
		// Stored bitrate mode: 0 = none, else BITRATE_MODE_VBR or BITRATE_MODE_CBR. Any other value
		// leaves both boxes unchecked.
		int bitratemode = sp.getInt("BITRATEMODE_KEY", 0);
		// A missing key reads as 0, which leaves each control at "none" or unchecked.
		int profile = sp.getInt("PROFILE_KEY", 0);
		int level = sp.getInt("LEVEL_KEY", 0);
		
		if(bitratemode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
			checkbox_vbr.setChecked(true);
		else if(bitratemode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR) {
			checkbox_cbr.setChecked(true);
		}
		String levelString = spinner_level.getSelectedItem().toString();
		// Maps a stored profile constant to its spinner position. A value matching no case leaves
		// the spinner at position 0 ("none").
		switch(profile){
		case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
			if (profileList.size() > 1)
			spinner_profile.setSelection(1);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
			if (profileList.size() > 2)
			spinner_profile.setSelection(2);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
			if (profileList.size() > 3)
			spinner_profile.setSelection(3);
			break;
		}
		
		// Level is stored as its AVCLevel constant, a single bit: position n >= 1 maps to
		// 1 << (n - 1), e.g. position 3 ("1.1") to AVCLevel11 (4), position 17 ("5.2") to
		// AVCLevel52 (65536). This order must match levelList and the switch in SaveInfo.
		switch(level){
		case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
			if (levelList.size() > 1)
			spinner_level.setSelection(1);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
			if (levelList.size() > 2)
			spinner_level.setSelection(2);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
			if (levelList.size() > 3)
			spinner_level.setSelection(3);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
			if (levelList.size() > 4)
			spinner_level.setSelection(4);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
			if (levelList.size() > 5)
			spinner_level.setSelection(5);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
			if (levelList.size() > 6)
			spinner_level.setSelection(6);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
			if (levelList.size() > 7)
			spinner_level.setSelection(7);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
			if (levelList.size() > 8)
			spinner_level.setSelection(8);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
			if (levelList.size() > 9)
			spinner_level.setSelection(9);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
			if (levelList.size() > 10)
			spinner_level.setSelection(10);
			break;	
		case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
			if (levelList.size() > 11)
			spinner_level.setSelection(11);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
			if (levelList.size() > 12)
			spinner_level.setSelection(12);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
			if (levelList.size() > 13)
			spinner_level.setSelection(13);
			break;	
		case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
			if (levelList.size() > 14)
			spinner_level.setSelection(14);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
			if (levelList.size() > 15)
			spinner_level.setSelection(15);
			break;
		case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
			if (levelList.size() > 16)
			spinner_level.setSelection(16);
			break;	
		case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
			if (levelList.size() > 17)
			spinner_level.setSelection(17);
			break;
		}
	}

	/**
	 * Resets only the controls. With every choice at zero, SaveInfo leaves setupInfo as it was and
	 * writes its earlier values back to the preferences.
	 */
	public void ResetInfo() {
		spinner_level.setSelection(0);
		spinner_profile.setSelection(0);
		checkbox_cbr.setChecked(false);
		checkbox_vbr.setChecked(false);
 	}

	/**
	 * Does nothing if the view has not been created yet.
	 */
	public void SaveInfo() {
		if(checkbox_cbr == null || checkbox_vbr == null || spinner_level == null || spinner_profile == null)
			return;
		int bitratemode = 0;
		int profile = 0;
		int level = 0; 
		
		// CBR is tested first, though the listeners allow at most one box to be checked.
		if(checkbox_cbr.isChecked()){
			bitratemode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
		}
		else if(checkbox_vbr.isChecked()){
			bitratemode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
		}
		
		int levelNum = spinner_level.getSelectedItemPosition();
		int profileNum = spinner_profile.getSelectedItemPosition();
		
		// This is the inverse of the level switch in InitView; for example, position 10 ("3.1")
		// gives AVCLevel31. Position 0, or any position outside 1 to 17, keeps level at 0.
		switch(levelNum){
		case 1:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
			break;
		case 2:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel1b;
			break;
		case 3:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
			break;
		case 4:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
			break;
		case 5:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
			break;
		case 6:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
			break;
		case 7:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
			break;
		case 8:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel22;
			break;
		case 9:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
			break;	
		case 10:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
			break;
		case 11:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
			break;	
		case 12:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
			break;
		case 13:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
			break;
		case 14:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
			break;
		case 15:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
			break;
		case 16:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
			break;
		case 17:
			level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
			break;
	    default:
			break;
		}
		
		switch(profileNum){
			case 1:
				profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
				break;
			case 2:
				profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
				break;
			case 3:
				profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
				break;
			default:
				break;
		}
		
		// setupInfo changes only if at least one choice is set, and then all three fields are
		// written. For example, CBR alone stores CBR with profile 0 and level 0. If all three are
		// 0, setupInfo keeps its earlier values.
		if(bitratemode != 0 || profile != 0 || level != 0){
			setupInfo.setBitratemode(bitratemode);
			setupInfo.setProfile(profile);
			setupInfo.setLevel(level);
		}
		
		// The stored values come from setupInfo, not from the locals above. commit() writes
		// synchronously, and its boolean result is not used.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("BITRATEMODE_KEY", setupInfo.getBitratemode());
		editor.putInt("PROFILE_KEY", setupInfo.getProfile());
		editor.putInt("LEVEL_KEY", setupInfo.getLevel());
		editor.commit();
	}
}
