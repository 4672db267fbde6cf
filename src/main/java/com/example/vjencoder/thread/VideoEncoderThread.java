/*
 * Takes VideoData from the queue and passes each frame and its timestamp to
 * MyVideoEncoder.startEncodec. It polls with a 40 ms timeout, so clearing isencoder is noticed
 * within about that time even when the queue is empty. When the loop ends it stops the codec and
 * posts RESOLUTIONCHANGE to the handler.
 */
package com.example.vjencoder.thread;

import android.os.Handler;
import android.os.Message;

import com.example.vjencoder.encoder.MyVideoEncoder;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.VideoData;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 *  编码线程
 */
public class VideoEncoderThread extends Thread {
    private LinkedBlockingQueue<VideoData> queue=null;
    private MyVideoEncoder videoEncoder=null;
    public volatile boolean isencoder=true;
    private Handler mhandler=null;
    public VideoEncoderThread(LinkedBlockingQueue<VideoData> videoqueue, MyVideoEncoder encoder,Handler handler){
        this.queue=videoqueue;
        this.videoEncoder=encoder;
        this.mhandler=handler;
    }
    @Override
    public void run() {
        super.run();
        while (isencoder){
            VideoData videoData=null;
            try {
                // If interrupted, videoData stays null and the loop simply checks the flag again.
                videoData=queue.poll(40, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (videoData!=null){
                videoEncoder.startEncodec(videoData.getData(), videoData.getPresentationTimeUs());
            }
        }
        if(videoEncoder!=null)
            videoEncoder.stopMediaCodec();
        // mhandler is used without a null check, so the constructor must be given a handler.
        Message message=mhandler.obtainMessage();
        message.what=MyStatus.RESOLUTIONCHANGE;
        mhandler.sendMessage(message);
    }
 }
