/*
 * Holds a client ID, a tally string, a session ID and a long time value, all readable and
 * replaceable through plain accessors.
 */
package com.example.vjencoder.util;

public class ListInfo {
    private String clientID;
    private String tally;
    private String sessionID;
    private long times;
    /**
     * Stores the four arguments as given, with no null or format checks; the time argument becomes
     * the value returned by getTimes.
     */
    public ListInfo(String clientId,String tally,String sessionID,long time){
        this.clientID=clientId;
        this.tally=tally;
        this.sessionID=sessionID;
        this.times=time;
    }

    public long getTimes() {
        return times;
    }

    public void setTimes(long times) {
        this.times = times;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getTally() {
        return tally;
    }

    public void setTally(String tally) {
        this.tally = tally;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
}
