package com.example.vjencoder.util;

/**
 * Holds a shared start time; only the setter is synchronized.
 */
public class StartTime{
      private long startTimes=0;
      
      public long getStartTimes(){
    	  return startTimes;
      }
      public synchronized void setStartTimes(long startTimes){
    	  	 this.startTimes=startTimes;
      }

}
