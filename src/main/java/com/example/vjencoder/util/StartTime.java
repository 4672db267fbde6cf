package com.example.vjencoder.util;

/**
 * Holds a shared start time; the getter and the setter are synchronized.
 */
public class StartTime{
      private long startTimes=0;
      
      public synchronized long getStartTimes(){
    	  return startTimes;
      }
      public synchronized void setStartTimes(long startTimes){
    	  	 this.startTimes=startTimes;
      }

}
