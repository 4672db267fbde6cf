/*
 * Decodes the body of an RTMP command message, encoded as AMF0 values, into public fields. These
 * hold the command name, the transaction id, and a result taken from the third value or from a
 * "code" entry inside an object. They also hold a "description" text and the other string entries
 * of objects as key/value pairs. decodeInvokePacket reads the values in order and hands each
 * object to readObjectInPosition. Both share the decodeEnd flag, which stops the whole decode once
 * a description has been read or an object runs past the buffer.
 */
package com.example.vjencoder.util;

import java.util.ArrayList;

public class RTMPReadPacketResult {
   public int packetType;//packet类型
   public  String command;//解析rtmp包头的命令字
   public double transactionId;//解析rtmp包头的transactionId
   public Object result;//解析的命令字结果
   public String otherMessage;//解析得到的description内容
   public int timestamp;//rtmp数据包中message timestamp
   public int eventType;//用户事件Event type
   public ArrayList<KeyAndValue> arrayList=new ArrayList<KeyAndValue>();//解析rtmp数据头arrayList为除去code和description剩余的arrayList
   private boolean decodeEnd=false;//停止解析rtmp_body数据的标志
    public RTMPReadPacketResult() {
    }
    /*将body的内容解析到本对象的变量中
     * 命令字固定为string
     * 其后固定为double的transactionId
     * type为0时为double,
     * type为2时为string
     * type为3时为Object
     * type为5、6时没有数据
     */
    public void decodeInvokePacket(byte[] body){
        // Only decodeEnd and the list are reset here; command, result and otherMessage keep any
        // earlier values unless Clear is called first.
        decodeEnd=false;
        arrayList.clear();
        packetType=14;
        int offset=0;
        if(body!=null){
            int bodysize=body.length;
            // The body must start with a string marker (2) followed by a 2-byte big-endian length.
            // Each bounds check returns early and leaves the fields set so far.
            if(bodysize>0&&body[offset++]==2){
                if(offset+2>bodysize)return;
                int length=readShortInPosition(body,offset);
                offset+=2;
                if(length>bodysize-offset)return;
                byte[] cmd=new byte[length];
                System.arraycopy(body, offset, cmd, 0, length);
                offset+=length;
                command=new String(cmd);
                // After the name, a number marker (0) and an 8-byte double give the transaction
                // id; anything else ends decoding.
                if(offset<bodysize&&body[offset++]==0){
                    if(offset+8>bodysize)return;
                    transactionId=readDoubleInPosition(body, offset);
                    offset+=8;
                    // The value after the transaction id is index 1, and the one after that is
                    // index 2; only a number or string at index 2 becomes result. An object at any
                    // index may still set result through its "code" entry.
                    int index=1;//从头标记做起，result是parram[2]所以处理到2时置为result
                    while (offset<bodysize&&!decodeEnd){
                        byte type = body[offset++];
                        if (type == 5) {
                            index++;
                        } else if (type == 6) {
                            index++;
                        } else if (type == 0) {
                            if(offset+8>bodysize)break;
                            if(index==2){
                                result = readDoubleInPosition(body, offset);
                            }
                            offset+=8;
                            index++;
                        } else if (type == 2) {
                            if(offset+2>bodysize)break;
                            int length1 = readShortInPosition(body, offset);
                            offset += 2;
                            if(length1>bodysize-offset)break;
                            String result_string = readStringInPosition(body, offset, length1);
                            offset += length1;
                            if(index==2){
                                result= result_string;
                            }
                            index++;
                        } else if (type == 3) {
                            // The object reader returns the bytes it consumed, including its
                            // 3-byte end marker, so offset lands on the next value.
                            int objectlenth = readObjectInPosition(body, offset, bodysize);
                            offset += objectlenth;
                            index++;
                        }else{
                            break;
                        }
                    }
                }
            }
        }
    }
    //读取字节数组某个位置处的短整
    private int readShortInPosition(byte[] body,int offset){
        // Renders both bytes as two hex digits each and parses them back, which yields an unsigned
        // big-endian 16-bit value; for example, 0x01 0x0A gives "010a", which is 266.
        StringBuilder sb=new StringBuilder();
        if((body[offset]&0xFF)< 16){
            sb.append(0);
        }
        sb.append(Integer.toHexString(body[offset]&0xFF));
        if((body[offset+1]&0xFF)< 16){
            sb.append(0);
        }
        sb.append(Integer.toHexString(body[offset+1]&0xFF));
        int chunksize=Integer.valueOf(sb.toString(), 16);
        return chunksize;
    }
    //读取字节数组某个位置处的8字节double
    private double readDoubleInPosition(byte[] body,int offset){
        // Assembles eight big-endian bytes into the raw bits of an IEEE double. Each mask clears
        // the sign extension a negative byte brings in when cast to long; the top byte needs no
        // mask.
        long l = (((long) body[offset+7]) & 0xFFL);
        l |= (((long)body[offset+6]<<8) & 0xFFFFL);
        l |= (((long)body[offset+5]<<16)& 0xFFFFFFL);
        l |= (((long)body[offset+4]<<24)& 0xFFFFFFFFL);
        l|=  (((long)body[offset+3]<<32)& 0xFFFFFFFFFFL);
        l|=  (((long)body[offset+2]<<40)& 0xFFFFFFFFFFFFL);
        l|=  (((long)body[offset+1]<<48)& 0xFFFFFFFFFFFFFFL);
        l |= (((long) body[offset] << 56) ) ;
        return Double.longBitsToDouble(l);
    }
    //String精确解析，需要string的长度
    private String readStringInPosition(byte[] body,int offset,int length){
        byte[] tempbyte=new byte[length];
        System.arraycopy(body, offset, tempbyte, 0, length);
        String string=new String(tempbyte);
        return string;
    }
    //解析Object，返回其占用的字节数
    private int readObjectInPosition(byte[] body,int offset,int bodysize){
        // Reads key/value pairs until the end marker 00 00 09. Each key is a 2-byte length plus
        // bytes, followed by a type marker and its data. For example, 00 04 "code" 02 00 02 "ok"
        // 00 00 09 consumes 2+4+1+2+2+3 = 14 bytes.
        int length, objectstart=offset;
        int objectsize=objectstart;
        int body_size=Math.min(bodysize, body.length);
        int depth=0;//嵌套Object的层数

        while(objectsize<body_size){
            if(decodeEnd){return 0;}
            //0x00 0x00 0x09为Object结束标志
            if(objectsize+2<body_size&&body[objectsize]==0&&body[objectsize+1]==0&&body[objectsize+2]==9){
                if(depth==0){
                    int tempobjectlength=objectsize-objectstart+3;
                    return tempobjectlength;
                }
                depth--;
                objectsize+=3;
                continue;
            }
            if(objectsize+2>body_size){decodeEnd=true;break;}
            length=readShortInPosition(body, objectsize);
            objectsize+=2;
            if(length>body_size-objectsize){decodeEnd=true;break;}
            String tempkey=readStringInPosition(body, objectsize, length);
            objectsize+=length;
            // A key with no room left for its type marker ends the scan.
            if(objectsize>=body_size){break;}
            byte type=body[objectsize++];
            // Type 1 (boolean) skips one byte, types 5 and 6 (null, undefined) have no data and type
            // 0 skips eight without reading them; only string values are stored.
            if (type == 1) {
                objectsize++;
            } else if (type == 5 || type == 6) {
                continue;
            } else if (type == 0) {
                objectsize+=8;
            } else if (type == 2) {
                if(objectsize+2>body_size){decodeEnd=true;break;}
                int length1 = readShortInPosition(body, objectsize);
                objectsize += 2;
                if(length1>body_size-objectsize){decodeEnd=true;break;}
                String result = readStringInPosition(body, objectsize, length1);
                objectsize += length1;
                // Entries named "code" or "description", in any case, go to result and
                // otherMessage; all other string entries, including those of nested objects, are
                // appended to arrayList.
                if(tempkey.equalsIgnoreCase("code")){
                    this.result =result;
                }else if(tempkey.equalsIgnoreCase("description")){
                     this.otherMessage=result;
                     // Reading a description ends the whole packet decode, not only this object,
                     // and the bytes counted up to here are returned.
                     decodeEnd=true;//手动关闭开关
                     break;
                }else{
                   this.arrayList.add(new KeyAndValue(tempkey,result));
                }
            } else if (type == 3) {
                // Nested objects are not read separately: their pairs are scanned in this same
                // loop, and depth counts how many end markers belong to them.
                depth++;
            }else if (type == 8) {
                objectsize+=1;
                if(depth==0){break;}
                depth--;
            }else{
                if(depth==0){break;}
                depth--;
            }
        }
        // When the scan stops without a depth-0 end marker, the count covers only the bytes read
        // so far.
        int tempobjectlength=objectsize-objectstart;
        return tempobjectlength;
    }
    //清空结果
    public void Clear(){
        command=null;
        result=null;
        otherMessage=null;
        if(arrayList!= null)arrayList.clear();
    }
}
