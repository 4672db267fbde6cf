/*
 * Holds three byte arrays, a stream header plus one audio and one video tag, through plain
 * accessors that store and return the given references without copying or checks.
 */
package com.example.vjencoder.util;

public class FlvFistFrame {
    private byte[] flvheader=null;
    /**
     * HTTPSendFLV overwrites this with each parameter-set tag it builds.
     */
    private byte[] fistvideo=null;
    private byte[] fistaudio=null;

    public byte[] getFlvheader() {
        return flvheader;
    }

    public void setFlvheader(byte[] flvheader) {
        this.flvheader = flvheader;
    }

    public byte[] getFistvideo() {
        return fistvideo;
    }

    public void setFistvideo(byte[] fistvideo) {
        this.fistvideo = fistvideo;
    }

    public byte[] getFistaudio() {
        return fistaudio;
    }

    public void setFistaudio(byte[] fistaudio) {
        this.fistaudio = fistaudio;
    }
}
