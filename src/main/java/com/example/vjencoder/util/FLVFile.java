/*
 * Writes an FLV stream to a file. The constructor deletes any existing file at the path, opens a
 * new output stream and writes a 13-byte file header. WriteEncodertoFlv then sends each encoded
 * buffer to the audio or video writer by its type code. Every tag is written as an 11-byte header,
 * a body, and a 4-byte big-endian count of the header plus body bytes. Two counters make the first
 * audio tag and the first type-8 video unit behave differently from later calls. I/O errors are
 * printed and not rethrown.
 */
package com.example.vjencoder.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FLVFile {
    /**
     * Stays null if the file cannot be opened, since the constructor only prints that failure.
     */
    private FileOutputStream fos=null;
    /**
     * Starts at 1 and grows after each parameter-set write; while it is 1, a type-8 video unit is
     * also routed to WriteSPSandPPS.
     */
    private int count=1;
    /**
     * Is 1 until the first audio tag is written and 2 from then on; it selects the second body
     * byte of each audio tag.
     */
    private int audiocount=1;
    public FLVFile(String path){
        File flvFile=new File(path);
        // Any old file is removed so the stream starts from an empty file.
        if(flvFile.exists()){
            flvFile.delete();
        }
        try {
            fos=new FileOutputStream(flvFile);
            WriteFileHeader();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    private void WriteFileHeader(){
        byte[] fileheader={0x46,0x4C,0x56,0x01,0x05,0x00,0x00,0x00,0x09,0x00,0x00,0x00,0x00};
        try {
            fos.write(fileheader);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Synchronized on this instance so each tag is written whole, one after another, even when
     * audio and video arrive on different threads; type codes other than 8 and 9 are ignored.
     */
    public synchronized void WriteEncodertoFlv(byte[] data,long timestamp,int type){
        if (type==8){
            WriteAudio(data,timestamp);
        }else if (type==9){
            WriteVideo(data,timestamp);
        }
    }
    private synchronized void WriteAudio(byte[] audioData,long timestamp){
        // The body is the two prefix bytes plus the payload, e.g. 100 payload bytes give datasize
        // 102 and a trailing size of 11+102 = 113 (00 00 00 71).
        long datasize=audioData.length+2;
        // The timestamp's low 24 bits go big-endian into bytes 4-6 and bits 24-31 into byte 7, so
        // 0x01020304 becomes 02 03 04 01; the last three bytes are zero.
        byte[] tagheader={0x08,
                (byte)((datasize>>16)&0xFF),(byte)((datasize>>8)&0xFF),(byte)(datasize&0xFF),
                (byte)((timestamp>>16)&0xFF),(byte)((timestamp>>8)&0xFF),(byte)(timestamp&0xFF),(byte)((timestamp>>24)&0xFF),
                0,0,0};
        byte tagdata0=(byte)(0xaf);
        byte tagdata1=0x01;
        // Only the first audio tag gets 0x00 as its second byte; the payload is written the same
        // way in both cases.
        if (audiocount==1){
            tagdata1=0x00;
            audiocount=2;
        }
        byte[] tagsize=new byte[4];
        long size=11+datasize;
        tagsize[0]=(byte)((size>>24)&0xFF);
        tagsize[1]=(byte)((size>>16)&0xFF);
        tagsize[2]=(byte)((size>>8)&0xFF);
        tagsize[3]=(byte)((size)&0xFF);

        try {
            fos.write(tagheader);
            fos.write(tagdata0);
            fos.write(tagdata1);
            fos.write(audioData);
            fos.write(tagsize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private synchronized void WriteVideo(byte[] data,long timesUS){
        // The unit type is the low five bits of data[4], the byte after the four-byte start code,
        // so data needs at least five bytes; type 7 always, and type 8 only while count is 1, take
        // the parameter-set path.
        if ((data[4]&0x1F)==7||((data[4]&0x1F)==8&&count==1)){
            WriteSPSandPPS(data,timesUS);
            count++;
        }else{
            // Type 5 units get the 0x17 prefix and every other type gets 0x27; both drop the start
            // code and store the remaining length as a 4-byte big-endian field.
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
    /**
     * Writes one video tag whose body is tagData followed by dataLen bytes of data from start,
     * e.g. a 1004-byte unit gives dataLen 1000, a body of 9+1000 = 1009 and a trailing size of
     * 1020.
     */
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
        try {
            fos.write(tagheader);
            fos.write(tagData);
            fos.write(data,start,(int)dataLen);
            fos.write(tagsize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void WriteSPSandPPS(byte[] data,long timesUS) {
        // i starts past the first start code, so j stays 0 only when no later four-byte start code
        // exists, and in that case nothing is written.
        int i = 4;
        int j = 0;
        // locate the start code that separates the SPS from the PPS
        while (i + 4 < data.length) {
            // The last matching position wins.
            byte[] header = {data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4]};
            if (header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 0x01) {
                j=i;
            }
            i++;
        }
        if (j!=0){
            // data.length+8 equals the tag body (13 record bytes + SPS + 3 PPS-prefix bytes +
            // PPS), because data holds two 4-byte start codes around the SPS and the PPS.
            long datasize=data.length+16-8;
            byte[] tagheader={0x09,
                    (byte)((datasize>>16)&0xFF),(byte)((datasize>>8)&0xFF),(byte)(datasize&0xFF),
                    (byte)((timesUS>>16)&0xFF),(byte)((timesUS>>8)&0xFF),(byte)(timesUS&0xFF),(byte)((timesUS>>24)&0xFF),
                    0,0,0};
            // For example, a start code, a 10-byte SPS, a start code and a 4-byte PPS make 22
            // bytes, which gives j = 14, spslength 10, ppslength 4, datasize 30 and size
            // 11+10+13+3+4 = 41.
            long spslength=j-4;
            // The record copies data[5..7], the three bytes after the SPS's first byte, and holds
            // one SPS and one PPS, each behind a length of which only the low 16 bits are written.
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
            try {
                fos.write(tagheader);
                fos.write(tagData);
                // The SPS runs from after the first start code up to j; the PPS starts after the
                // second start code at j+4.
                fos.write(data,4,j-4);
                fos.write(ppsbyte);
                fos.write(data,j+4,(int)ppslength);
                fos.write(tagsize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
