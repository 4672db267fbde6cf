/*
 * Converts an NV21 frame, a Y plane then interleaved V and U bytes, into same-size YUV 4:2:0
 * layouts with the Y plane copied unchanged; null means the output could not be allocated.
 */
package com.example.vjencoder.util;

/**
 * 将NV21数据转化为YUV420数据
 */
public class NV21toYUV420 {

	public static byte[] NV21toYUV420SPlanner(byte[]src, int width, int height){
		byte[] output;
		try
		{
			output = new byte[src.length];
		}
		catch (java.lang.OutOfMemoryError e)
		{

			e.printStackTrace();
			return null;
		}
		final int frameSize = width * height;
		System.arraycopy(src, 0, output, 0, frameSize);
		// 交换色度平面中每对相邻字节
		for(int i = frameSize;i < src.length; i++){
			if(i%2 == 0){
				output[i] = src[i + 1];
			}
			if(i%2 != 0){
				output[i] = src[i - 1];
			}
		}
		return output;
	}
	
	public static byte[] NV21toYUV420Planner(byte[] src, int width, int height)
    {
		byte[] output; 
	    try
	    {
	    	output = new byte[src.length];
	    }
	    catch (java.lang.OutOfMemoryError e)
	    {
	
	    	e.printStackTrace();
	        return null;
	    }
	    System.arraycopy(src, 0, output, 0, width*height);

		// 先写奇数位的色度字节，再写偶数位的色度字节
		int tempOut = width*height;
		// For V0 U0 V1 U1 the output is U0 U1 V0 V1, a U plane followed by a V plane.
		for (int i = width*height; i < src.length; i++)
		{
			if(i%2!=0){
				output[tempOut] = src[i];
				tempOut++;
			}
		}

		for (int i = width*height; i < src.length; i++)
		{
			if(i%2==0){
				output[tempOut] = src[i];
				tempOut++;
			}
		}
        return output;
    }
}
