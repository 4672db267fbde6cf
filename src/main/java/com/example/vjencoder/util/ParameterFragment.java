/*
 * Lets the user view and edit video and audio encoding parameters and a stream address. The values
 * live in two SharedPreferences files named in the fragment arguments: one holds the current
 * settings, the other holds the sizes of four video presets. newInstance packs a SetUpInfo, a mode
 * and both file names into the arguments, and onCreate unpacks them. onCreateView fills the
 * widgets from the settings file, first seeding that file from SetUpInfo on first use. Picking a
 * video preset rewrites the size, interval, bitrate and frame rate fields but keeps the address;
 * SaveInfo copies non-empty fields into the shared SetUpInfo and writes it back, while ResetInfo
 * only refills the widgets.
 */
package com.example.vjencoder.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.vjencoder.R;
import com.example.vjencoder.SettingActivity;

//设置视频参数碎片
public class ParameterFragment extends Fragment {
    private    RadioGroup radiogroup_audio,radiogroup_video;
    private    RadioButton radio_audio11,radio_audio22,radio_audio32,radio_audio44,radio_audio48;
    private    RadioButton radio_videoSD,radio_videoHD,radio_videoSuperHD,radio_videoP;
    private    TextView rtmpVerification;
    private     EditText width, height, frameInterval,  bitRate, frameRate, rtmpUrl;
    public SharedPreferences sp;
    public SharedPreferences sizesp;
    public SetUpInfo setupInfo;
    /**
     * Values read from the settings file in InitView, used only to decide which preset radio
     * starts checked; setframeinterval is also what every preset choice puts in the interval
     * field.
     */
    private       int setwidth,setheight,setframerate,setbitrate,setframeinterval;
    /**
     * Preset sizes stay zero until InitView reads them from the size file, so a preset chosen
     * before that would show 0x0.
     */
    private           int sdwidth=0,sdheight=0,hdwidth=0,hdheight=0,superhdwidth=0,
            superhdheight=0,pwidth=0,pheight=0;
    /**
     * APPMODE_REALTE keeps the stream address under RTMPRELATERTMPURL_KEY instead of RTMPADDRESS_KEY;
     * the same test must hold in InitView and SaveInfo or a saved address is never read back.
     */
    public        int appmode=MyStatus.APPMODE_PLUGFLOW;//模式为22时推流地址存放在单独的键中
    public ParameterFragment() {
    }
    /**
     * The fragment needs these arguments: onCreate opens both preference files from them, and
     * InitView reads sp and setupInfo with no null checks.
     */
    public static ParameterFragment newInstance(SetUpInfo setupInfo, int appmode,String spname,String spsizename) {
        ParameterFragment fragment = new ParameterFragment();
        Bundle args = new Bundle();
        args.putSerializable("SETUPINFO", setupInfo);
        args.putInt("APPMODE",appmode);
        args.putString("SPINFONAME", spname);
        args.putString("SPSIZENAME", spsizename);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getArguments();
        if(bundle !=null) {
            setupInfo = (SetUpInfo) bundle.getSerializable("SETUPINFO");
            appmode=bundle.getInt("APPMODE");
            String spname=bundle.getString("SPINFONAME");
            String spsizename=bundle.getString("SPSIZENAME");
            // Both files are opened with MODE_PRIVATE; sp holds the current settings and sizesp
            // the per-preset sizes.
            sp=getActivity().getSharedPreferences(spname,getActivity().MODE_PRIVATE);
            sizesp=getActivity().getSharedPreferences(spsizename,getActivity().MODE_PRIVATE);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.fragment_parameter, null);
        InitView(V);
        return V;
    }
    private void InitView(View V) {
        radiogroup_audio=(RadioGroup)V.findViewById(R.id.radiogroup_audio);
        radiogroup_video=(RadioGroup)V.findViewById(R.id.radiogroup_video);
        // Choosing a preset passes null as the address, so a typed or stored stream address
        // survives the switch; only the super-HD preset takes its bitrate from setupInfo instead
        // of a fixed value.
        radiogroup_video.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch(id){
                    case R.id.radiobutton_video_SD:
                        //标清
                        setEditTextValue(sdwidth,sdheight,setframeinterval,300,setupInfo.getFramerate(),null);
                        break;
                    case R.id.radiobutton_video_HD://高清
                        setEditTextValue(hdwidth,hdheight,setframeinterval,600,setupInfo.getFramerate(),null);
                        break;
                    case R.id.radiobutton_video_SUPERHD:
                        setEditTextValue(superhdwidth,superhdheight,setframeinterval,setupInfo.getBitrate(),setupInfo.getFramerate(),null);
                        break;
                    case R.id.radiobutton_video_1080P:
                        setEditTextValue(pwidth,pheight,setframeinterval,4000,setupInfo.getFramerate(),null);
                        break;
                }
            }
        });
        radio_audio11=(RadioButton) V.findViewById(R.id.radiobutton_audio_11Hz);
        radio_audio22=(RadioButton) V.findViewById(R.id.radiobutton_audio_22Hz);
        radio_audio32=(RadioButton) V.findViewById(R.id.radiobutton_audio_32Hz);
        radio_audio44=(RadioButton) V.findViewById(R.id.radiobutton_audio_44Hz);
        radio_audio48=(RadioButton) V.findViewById(R.id.radiobutton_audio_48Hz);
        radio_videoSD=(RadioButton) V.findViewById(R.id.radiobutton_video_SD);
        radio_videoHD=(RadioButton) V.findViewById(R.id.radiobutton_video_HD);
        radio_videoSuperHD=(RadioButton) V.findViewById(R.id.radiobutton_video_SUPERHD);
        radio_videoP=(RadioButton) V.findViewById(R.id.radiobutton_video_1080P);
        width = (EditText) V.findViewById(R.id.edittext_width);
        height = (EditText) V.findViewById(R.id.edittext_height);
        frameInterval = (EditText) V.findViewById(R.id.edittext_zhenjiange);
        bitRate = (EditText) V.findViewById(R.id.edittext_rate);
        frameRate = (EditText) V.findViewById(R.id.edittext_framerate);
        rtmpUrl = (EditText) V.findViewById(R.id.edittext_streamaddress);
        rtmpVerification= (TextView) V.findViewById(R.id.textview_plugflow);
        rtmpVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host must be a SettingActivity, or this cast throws ClassCastException on
                // click.
                SettingActivity activity = (SettingActivity) getActivity();
                activity.PushAuthorize();//推流验证
            }
        });
        // A stored width of 0, or no width at all, is taken as first use, and every default from
        // setupInfo is written in one commit.
        int spwidth=sp.getInt("WIDTH_KEY", 0);
        if(spwidth==0){//第一次使用时将默认值写入到表中
            SharedPreferences.Editor editor=sp.edit();
            editor.putInt("WIDTH_KEY", setupInfo.getWidth());
            editor.putInt("HEIGHT_KEY", setupInfo.getHeight());
            editor.putInt("FRAMEINTERVAL_KEY", setupInfo.getFrameinterval());
            editor.putInt("BITRATE_KEY", setupInfo.getBitrate());
            editor.putInt("FRAMERATE_KEY", setupInfo.getFramerate());
            editor.putInt("SAMPLERATE_KEY",setupInfo.getSampleRateInHz());
            // The first-use seed always fills RTMPADDRESS_KEY, even in APPMODE_REALTE, where the
            // address is later read from RTMPRELATERTMPURL_KEY.
            editor.putString("RTMPADDRESS_KEY",setupInfo.getRtmpaddress());
            editor.putInt("PROFILE_KEY",setupInfo.getProfile());
            editor.putInt("LEVEL_KEY",setupInfo.getLevel());
            editor.putInt("BITRATEMODE_KEY",setupInfo.getBitratemode());
            editor.commit();
        }
        int samplerate=sp.getInt("SAMPLERATE_KEY", 44100);
        setwidth=sp.getInt("WIDTH_KEY", 1280);
        setheight=sp.getInt("HEIGHT_KEY",720);
        setframerate=sp.getInt("FRAMERATE_KEY", 25);
        setbitrate=sp.getInt("BITRATE_KEY", 2000);
        setframeinterval=sp.getInt("FRAMEINTERVAL_KEY", 25);
        // Only the five listed rates check a button; any other stored rate leaves the audio group
        // empty, and SaveInfo then keeps setupInfo's current rate.
        if(samplerate==44100){
            radio_audio44.setChecked(true);
        }else if(samplerate==11025){
            radio_audio11.setChecked(true);
        }else if(samplerate==22050){
            radio_audio22.setChecked(true);
        }else if(samplerate==32000){
            radio_audio32.setChecked(true);
        }else if(samplerate==48000){
            radio_audio48.setChecked(true);
        }
        if(appmode==MyStatus.APPMODE_REALTE){
            setEditTextValue(sp.getInt("WIDTH_KEY",1280), sp.getInt("HEIGHT_KEY",720),
                    sp.getInt("FRAMEINTERVAL_KEY", 25),sp.getInt("BITRATE_KEY", 2000),
                    sp.getInt("FRAMERATE_KEY", 25),sp.getString("RTMPRELATERTMPURL_KEY","rtmp://host[:port]/livestream/appname"));//显示默认值
        }else{
            setEditTextValue(sp.getInt("WIDTH_KEY",1280), sp.getInt("HEIGHT_KEY",720),
                    sp.getInt("FRAMEINTERVAL_KEY", 25),sp.getInt("BITRATE_KEY", 2000),
                    sp.getInt("FRAMERATE_KEY", 25),sp.getString("RTMPADDRESS_KEY","rtmp://host[:port]/livestream/appname"));//显示默认值
        }

        // The preset sizes must be loaded before the setChecked calls below, because checking a
        // radio fires the listener registered above, which reads these fields.
        sdwidth=sizesp.getInt("SDWIDTH_KEY", 320);
        sdheight=sizesp.getInt("SDHEIGHT_KEY", 240);
        hdwidth=sizesp.getInt("HDWIDTH_KEY",640);
        hdheight=sizesp.getInt("HDHEIGHT_KEY",480);
        superhdwidth=sizesp.getInt("SUPERHDWIDTH_KEY", 1280);
        superhdheight=sizesp.getInt("SUPERHDHEIGHT_KEY", 720);
        pwidth=sizesp.getInt("PWIDTH_KEY", 1920);
        pheight=sizesp.getInt("PHEIGHT_KEY", 1080);
        // A preset is checked only when size, frame rate 25 and its bitrate all match; for
        // example, a stored 640x480 at 25 fps and 600 with default sizes checks HD. Checking it
        // also refills the fields through the listener.
        if(setwidth==sdwidth&&setheight==sdheight&&setframerate==25&&setbitrate==300){
            radio_videoSD.setChecked(true);
        }else if(setwidth==hdwidth&&setheight==hdheight&&setframerate==25&&setbitrate==600){
            radio_videoHD.setChecked(true);
        }else if(setwidth==superhdwidth&&setheight==superhdheight&&setframerate==25&&setbitrate==2000){
            radio_videoSuperHD.setChecked(true);
        }else if(setwidth==pwidth&&setheight==pheight&&setframerate==25&&setbitrate==4000){
            radio_videoP.setChecked(true);
        }
    }
    /*
     * @param w 宽度
     * @param h 高度
     * @param i 帧间隔
     * @param bi 比特率
     * @param f  帧率
     * @param s 推流地址，为null时不修改
     */
    public void setEditTextValue(int w,int h,int i,int bi,int f,String s){
        width.setText(String.valueOf(w));
        height.setText(String.valueOf(h));
        frameInterval.setText(String.valueOf(i));
        bitRate.setText(String.valueOf(bi));
        frameRate.setText(String.valueOf(f));
        if(s!=null){rtmpUrl.setText(s);}
    }
    /**
     * Must run after onCreateView, since it touches the widgets. Checking super-HD fires the
     * preset listener first, and the setupInfo values written next then win. Nothing is saved
     * until SaveInfo.
     */
    public void ResetInfo(){
        radio_videoSuperHD.setChecked(true);
        radio_audio44.setChecked(true);
        setEditTextValue(setupInfo.getWidth(),setupInfo.getHeight(),setupInfo.getFrameinterval(),
                setupInfo.getBitrate(),setupInfo.getFramerate(),setupInfo.getRtmpaddress());
    }
    public void SaveInfo(){
        // Before onCreateView has run the widgets are null, and the call does nothing.
        if(width==null||height==null||frameInterval==null||bitRate==null||frameRate==null||rtmpUrl==null||radiogroup_audio==null)
            return;
        String wid=width.getText().toString().trim();
        String hei=height.getText().toString().trim();
        String interval=frameInterval.getText().toString().trim();
        String rate=bitRate.getText().toString().trim();
        String frame=frameRate.getText().toString().trim();
        String rtmpaddress=rtmpUrl.getText().toString().trim();
        // With no audio button checked, getCheckedRadioButtonId returns -1, so audiomode stays 0
        // and the rate in setupInfo is kept.
        int audioid=radiogroup_audio.getCheckedRadioButtonId();
        int audiomode=0;
        switch(audioid){
            case R.id.radiobutton_audio_11Hz:
                audiomode=11025;
                break;
            case R.id.radiobutton_audio_22Hz:
                audiomode=22050;
                break;
            case R.id.radiobutton_audio_32Hz:
                audiomode=32000;
                break;
            case R.id.radiobutton_audio_44Hz:
                audiomode=44100;
                break;
            case R.id.radiobutton_audio_48Hz:
                audiomode=48000;
                break;
        }
        // An empty field keeps the previous setupInfo value; non-empty text must be a decimal
        // integer, or Integer.valueOf throws NumberFormatException.
        if(wid!=null&&!wid.isEmpty())setupInfo.setWidth(Integer.valueOf(wid));
        if(hei!=null&&!hei.isEmpty())setupInfo.setHeight(Integer.valueOf(hei));
        if(interval!=null&&!interval.isEmpty())setupInfo.setFrameinterval(Integer.valueOf(interval));
        if(rate!=null&&!rate.isEmpty())setupInfo.setBitrate(Integer.valueOf(rate));
        if(frame!=null&&!frame.isEmpty())setupInfo.setFramerate(Integer.valueOf(frame));
        if(audiomode!=0) setupInfo.setSampleRateInHz(audiomode);
        if(rtmpaddress!=null&&!rtmpaddress.isEmpty()){
            setupInfo.setRtmpaddress(rtmpaddress);
        }
        // Every setting is written from setupInfo, so unchanged fields are stored again as they
        // were; commit writes synchronously.
        SharedPreferences.Editor editor=sp.edit();
        editor.putInt("WIDTH_KEY", setupInfo.getWidth());
        editor.putInt("HEIGHT_KEY",setupInfo.getHeight());
        editor.putInt("FRAMEINTERVAL_KEY", setupInfo.getFrameinterval());
        editor.putInt("BITRATE_KEY", setupInfo.getBitrate());
        editor.putInt("FRAMERATE_KEY",setupInfo.getFramerate());
        editor.putInt("SAMPLERATE_KEY", setupInfo.getSampleRateInHz());
        // The mode picks the key with the same test InitView uses to read the address back.
        if(appmode==MyStatus.APPMODE_REALTE){
            editor.putString("RTMPRELATERTMPURL_KEY",setupInfo.getRtmpaddress());
        }else{
            editor.putString("RTMPADDRESS_KEY",setupInfo.getRtmpaddress());
        }
        editor.commit();
    }
}
