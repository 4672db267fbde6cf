/*
 * Repeatedly takes encoded frames from EncoderData, stamps frame n with n*frameTime milliseconds
 * and offers it to a bounded queue, dropping the oldest entry when the queue is full. It paces
 * itself so frame n is not produced earlier than n*frameTime ms after a shared start time. The
 * first thread to run while StartTime is 0 sets that start time, and later threads reuse it. The
 * loop ends when collection is set to false.
 */
package com.example.vjencoder.thread;

import com.example.vjencoder.util.EncoderData;
import com.example.vjencoder.util.StartTime;
import com.example.vjencoder.util.VideoData;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 视频数据采集线程
 */
public class VideoDataCollection extends Thread {
    public volatile boolean collection=true;
    private EncoderData encoderData=null;
    private LinkedBlockingQueue<VideoData> queue=null;
    private long timestamp;
    private long frameTime=0;
    private String TAG="VideoDataCollection";
    private long index=0;
    private StartTime time =null;
    private long useMS;
    private long nexttimestamp;
    private boolean success=false;
    public VideoDataCollection(LinkedBlockingQueue<VideoData> videoqueue,EncoderData eData,int framerate, StartTime time){
            this.queue=videoqueue;
            this.encoderData=eData;
            // Integer milliseconds per frame: 25 fps gives 40 and 30 fps gives 33; a framerate of
            // 0 throws ArithmeticException.
            this.frameTime=1000/framerate;
            this.time=time;
    }
    @Override
    public void run() {
        super.run();
        long fistStartTimes=System.nanoTime()/1000000;
        if (time.getStartTimes()==0){
            time.setStartTimes(fistStartTimes);
        }
        fistStartTimes= time.getStartTimes();
        while (collection){
            byte[] encodeData=encoderData.getEncodeData();
            // When no frame is available the loop retries at once without sleeping.
            if (encodeData!=null){
                // Timestamps count frames, not wall-clock time.
                timestamp=(index++)*frameTime;
                VideoData videoData=new VideoData(encodeData,timestamp);
                success=queue.offer(videoData);
                if (!success){                                       //当队列满的时候，就剔除旧数据
                        queue.poll();
                        queue.offer(videoData);
                }
                useMS=(System.nanoTime()/1000000-fistStartTimes);
                nexttimestamp=index*frameTime;
                // With frameTime 40, after the third frame next is 120; if 100 ms have passed the
                // thread sleeps 20 ms.
                if (useMS<nexttimestamp){
                    try {
                        sleep(nexttimestamp-useMS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
