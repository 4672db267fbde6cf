/*
 * Builds FLV tags in memory and queues them as FLVData items instead of writing a file. Each item
 * carries a type code: 1 for the header, 8 for audio, 9 for video. Each tag array holds the
 * 11-byte header, the body and the trailing 4-byte size. The tag logic matches the file writer,
 * except that the first audio tag is a two-byte config built from the sample index and channel
 * count set through setAudioEncoderInfo. When an FlvFistFrame is given, it also receives the
 * header, the first audio tag and each parameter-set tag.
 */
package com.example.vjencoder.util;

import com.example.vjencoder.nanohttpd.FLVData;

import java.util.concurrent.LinkedBlockingQueue;

public class HTTPSendFLV {
    /**
     * Every tag is offered here; when an offer fails, the oldest entry is polled and the offer
     * retried, so producers never block and older entries are dropped.
     */
    private LinkedBlockingQueue<FLVData> flvqueue=null;
    /**
     * May be null; when set, it is handed copies-by-reference of the header, the first audio tag
     * and each parameter-set video tag.
     */
    private FlvFistFrame flvFistFrame=null;
    private int count=1;
    private int audiocount=1;
    /**
     * These are the sample-rate index and channel count for the first audio tag; the defaults 4
     * and 2 equal the 44100 Hz case in setAudioEncoderInfo and two channels.
     */
    private int sample = 4;
    private int channel =2;
    public HTTPSendFLV(LinkedBlockingQueue<FLVData> flvQueue,FlvFistFrame flvFistFrame){
        flvqueue=flvQueue;
        this.flvFistFrame=flvFistFrame;
        // The header is queued at construction, before this instance can produce any tag.
        WriteFileHeader();
    }

    private void WriteFileHeader(){
        byte[] fileheader={0x46,0x4C,0x56,0x01,0x05,0x00,0x00,0x00,0x09,0x00,0x00,0x00,0x00};
        FLVData flvdata=new FLVData(fileheader,1);
        // Unlike the tag writers, a failed offer here is retried once without polling an older
        // entry.
        boolean success=flvqueue.offer(flvdata);
        if(!success){
            flvqueue.offer(flvdata);//为1表示flv的头信息
        }
        if (flvFistFrame!=null){
            flvFistFrame.setFlvheader(fileheader);
        }
    }
    /**
     * Synchronized so that audio and video tags from different threads are built and queued one at
     * a time; types other than 8 and 9 are ignored.
     */
    public synchronized void WriteEncodertoFlv(byte[] data,long timestamp,int type){
        if (type==8){
            WriteAudio(data,timestamp);
        }else if (type==9){
            WriteVideo(data,timestamp);
        }
    }
    private synchronized void WriteAudio(byte[] audioData,long timestamp){
        // On the first call the 15-byte array is the whole tag and datasize is forced to 4 (two
        // prefix bytes plus two config bytes), so the passed audio data is not queued.
        long datasize=audioData.length+2;
        byte[] tagheader=null;
        if (audiocount==1){
            tagheader=new byte[15];
            datasize=4;
        }else{
            tagheader=new byte[13];
        }
        tagheader[0]=0x08;
        tagheader[1]=(byte)((datasize>>16)&0xFF); tagheader[2]=(byte)((datasize>>8)&0xFF);tagheader[3]=(byte)(datasize&0xFF);
        // As in the file writer, bytes 4-6 hold the timestamp's low 24 bits big-endian and byte 7
        // its top byte.
        tagheader[4]=(byte)((timestamp>>16)&0xFF); tagheader[5]=(byte)((timestamp>>8)&0xFF);tagheader[6]=(byte)(timestamp&0xFF);
        tagheader[7]=(byte)((timestamp>>24)&0xFF);tagheader[8]=0;tagheader[9]=0;tagheader[10]=0;
        tagheader[11]=(byte)(0xaf);
        if (audiocount==1){
            audiocount=2;
            tagheader[12]=0x00;
            // first tag carries the AAC config: object type, sample rate index, channels
            String sampleStr = Integer.toBinaryString(sample);
            String channelStr = Integer.toBinaryString(channel);
            StringBuilder builder = new StringBuilder();
            builder.append("00010");
            for (int i = 0; i < 4 - sampleStr.length(); i++) {
                builder.append("0");
            }
            builder.append(sampleStr);
            for (int i = 0; i < 4 - channelStr.length(); i++) {
                builder.append("0");
            }
            builder.append(channelStr);
            builder.append("000");
            String tagBits = builder.toString();
            String firstByteBits = tagBits.substring(0, 8);
            String secondByteBits = tagBits.substring(8);
            int firstByteValue = Integer.parseInt(firstByteBits, 2);
            int secondByteValue = Integer.parseInt(secondByteBits, 2);
            tagheader[13]=(byte)(firstByteValue&0xFF);
            tagheader[14]=(byte)(secondByteValue&0xFF);
            byte[] tagsize=new byte[4];
            // The size is 15 = 11 header bytes + 4 body bytes, and the 19-byte array ends with
            // that value as its trailing size.
            long size=tagheader.length;
            tagsize[0]=(byte)((size>>24)&0xFF);
            tagsize[1]=(byte)((size>>16)&0xFF);
            tagsize[2]=(byte)((size>>8)&0xFF);
            tagsize[3]=(byte)((size)&0xFF);

            byte[] audiodata=new byte[(int)(4+size)];
            System.arraycopy(tagheader,0,audiodata,0,tagheader.length);
            System.arraycopy(tagsize,0,audiodata,(int)size,tagsize.length);

            FLVData flvdata=new FLVData(audiodata,8);
            boolean success=flvqueue.offer(flvdata);
            if(!success){
                flvqueue.poll();
                flvqueue.offer(flvdata);
            }
            if (flvFistFrame!=null){
                // Only this first config tag is stored; later audio tags are never kept.
                flvFistFrame.setFistaudio(audiodata);
            }

        }else{
            tagheader[12]=0x01;
            byte[] tagsize=new byte[4];
            // For later tags, 100 payload bytes give datasize 102, size 113 and a 117-byte array
            // with the payload at offset 13 and the size at 113.
            long size=11+datasize;
            tagsize[0]=(byte)((size>>24)&0xFF);
            tagsize[1]=(byte)((size>>16)&0xFF);
            tagsize[2]=(byte)((size>>8)&0xFF);
            tagsize[3]=(byte)((size)&0xFF);
            byte[] audiodata=new byte[(int)(4+size)];
            System.arraycopy(tagheader,0,audiodata,0,tagheader.length);
            System.arraycopy(audioData,0,audiodata,tagheader.length,audioData.length);
            System.arraycopy(tagsize,0,audiodata,(int)size,tagsize.length);

            FLVData flvdata=new FLVData(audiodata,8);
            boolean success=flvqueue.offer(flvdata);
            if(!success){
                flvqueue.poll();
                flvqueue.offer(flvdata);
            }
        }
    }
    private synchronized void WriteVideo(byte[] data,long timesUS){
        // The unit type comes from the low five bits of data[4]; type 7 always, and type 8 only
        // while count is 1, take the parameter-set path, type 5 gets prefix 0x17, and the rest get
        // 0x27.
        if ((data[4]&0x1F)==7||((data[4]&0x1F)==8&&count==1)){
            WriteSPSandPPS(data,timesUS);
            count++;
        }else{
            if ((data[4]&0x1F)==5){
                long dataLen=data.length-4;
                byte[] tagDataheader={0x17,0x01,0x00,0x00,0x00,
                        (byte)((dataLen>>24)&0xFF),(byte)((dataLen>>16)&0xFF),(byte)((dataLen>>8)&0xFF),(byte)((dataLen)&0xFF)};
                Write(data,4,data.length-4,timesUS,tagDataheader);
            }else{
                long dataLen=data.length-4;
                byte[] tagDataheader={0x27,0x01,0x00,0x00,0x00,
                        (byte)((dataLen>>24)&0xFF),(byte)((dataLen>>16)&0xFF),(byte)((dataLen>>8)&0xFF),(byte)((dataLen)&0xFF)};
                Write(data,4,data.length-4,timesUS,tagDataheader);
            }
        }
    }
    private void Write(byte[] data,int start,long dataLen,long timesUS,byte[] tagData){
        long len=dataLen+tagData.length;
        byte[] tagheader={0x09,
                (byte)((len>>16)&0xFF),(byte)((len>>8)&0xFF),(byte)((len)&0xFF),
                (byte)((timesUS>>16)&0xFF),(byte)((timesUS>>8)&0xFF),(byte)(timesUS&0xFF),(byte)((timesUS>>24)&0xFF),
                0,0,0};
        byte[] tagsize=new byte[4];
        long size=11+len;
        tagsize[0]=(byte)((size>>24)&0xFF);
        tagsize[1]=(byte)((size>>16)&0xFF);
        tagsize[2]=(byte)((size>>8)&0xFF);
        tagsize[3]=(byte)((size)&0xFF);

        // The array layout is an 11-byte header, the 9-byte tagData, the payload without its start
        // code, and then the 4-byte size at offset size.
        byte[] videodata=new byte[(int)(4+size)];
        System.arraycopy(tagheader,0,videodata,0,tagheader.length);
        System.arraycopy(tagData,0,videodata,tagheader.length,tagData.length);
        System.arraycopy(data,start,videodata,tagheader.length+tagData.length,(int)dataLen);
        System.arraycopy(tagsize,0,videodata,(int)size,tagsize.length);

        FLVData flvdata=new FLVData(videodata,9);
        boolean success=flvqueue.offer(flvdata);
        if(!success){
            flvqueue.poll();
            flvqueue.offer(flvdata);
        }
    }
    private void WriteSPSandPPS(byte[] data,long timesUS) {
        int i = 4;
        int j = 0;
        // locate the start code that separates the SPS from the PPS
        while (i + 4 < data.length) {
            byte[] header = {data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4]};
            if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0x01) {
                j=i;
            }
            i++;
        }
        if (j!=0){
            // data.length+8 equals the body length (13+SPS+3+PPS) because data includes two 4-byte
            // start codes.
            long datasize=data.length+16-8;
            byte[] tagheader={0x09,
                    (byte)((datasize>>16)&0xFF),(byte)((datasize>>8)&0xFF),(byte)(datasize&0xFF),
                    (byte)((timesUS>>16)&0xFF),(byte)((timesUS>>8)&0xFF),(byte)(timesUS&0xFF),(byte)((timesUS>>24)&0xFF),
                    0,0,0};
            long spslength=j-4;
            byte[] tagData={0x17,0x00,0x00,0x00,0x00,
                    0x01,data[5],data[6],data[7],(byte)0xFF,(byte)(0xE1),(byte)((spslength>>8)&0xFF),(byte)(spslength&0xFF)};
            long ppslength=data.length-j-4;
            byte[] ppsbyte={0x01,(byte)((ppslength>>8)&0xFF),(byte)(ppslength&0xFF)};
            byte[] tagsize=new byte[4];
            long size=11+spslength+tagData.length+ppsbyte.length+ppslength;
            tagsize[0]=(byte)((size>>24)&0xFF);
            tagsize[1]=(byte)((size>>16)&0xFF);
            tagsize[2]=(byte)((size>>8)&0xFF);
            tagsize[3]=(byte)((size)&0xFF);

            byte[] videodata=new byte[(int)(4+size)];
            // The record sits at 11, the SPS at 24, the PPS prefix at 24+j-4 and the PPS right
            // after; with a 10-byte SPS and j = 14, these are 34 and 37.
            System.arraycopy(tagheader,0,videodata,0,tagheader.length);
            System.arraycopy(tagData,0,videodata,tagheader.length,tagData.length);
            System.arraycopy(data,4,videodata,tagheader.length+tagData.length,j-4);
            System.arraycopy(ppsbyte,0,videodata,tagheader.length+tagData.length+j-4,ppsbyte.length);
            System.arraycopy(data,j+4,videodata,tagheader.length+tagData.length+j-4+ppsbyte.length,(int)ppslength);
            System.arraycopy(tagsize,0,videodata,(int)size,tagsize.length);

            FLVData flvdata=new FLVData(videodata,9);
            boolean success=flvqueue.offer(flvdata);
            if(!success){
                flvqueue.poll();
                flvqueue.offer(flvdata);
            }
            if (flvFistFrame!=null){
                // This is replaced on every parameter-set tag, so it holds the most recent one.
                flvFistFrame.setFistvideo(videodata);
            }
        }
    }


    /**
     * Call this before the first audio tag, because only that tag reads sample and channel. Rates
     * outside the table fall back to index 4, the 44100 Hz entry, and channel values other than 1
     * or 2 leave channel unchanged.
     */
    public void setAudioEncoderInfo(int sampleRateInHz, int channelConfig) {
        switch (sampleRateInHz) {
            case 96000:
                sample = 0;
                break;
            case 88200:
                sample = 1;
                break;
            case 64000:
                sample = 2;
                break;
            case 48000:
                sample = 3;
                break;
            case 44100:
                sample = 4;
                break;
            case 32000:
                sample = 5;
                break;
            case 24000:
                sample = 6;
                break;
            case 22050:
                sample = 7;
                break;
            case 16000:
                sample = 8;
                break;
            case 12000:
                sample = 9;
                break;
            case 11025:
                sample = 10;
                break;
            case 8000:
                sample = 11;
                break;
            default:
                sample = 4;
                break;
        }
        if (channelConfig==1||channelConfig==2){
            channel=channelConfig;
        }
    }
}
