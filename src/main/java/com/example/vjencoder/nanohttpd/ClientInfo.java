package com.example.vjencoder.nanohttpd;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A client that started the stream: its id, its session id and the queue its FLV body is read
 * from.
 */
public class ClientInfo {
	private String clientId;
	private String sessionId;
	private LinkedBlockingQueue<FLVData> flvdataqueue;

	/**
	 * The flvdataqueue is what this client's Response reads from; sessionId is only stored.
	 */
	public ClientInfo(String clientId, String sessionId, LinkedBlockingQueue<FLVData> flvdataqueue) {
		this.clientId = clientId;
		this.sessionId = sessionId;
		this.flvdataqueue = flvdataqueue;
	}

	public String getClientId() {
		return clientId;
	}

	public LinkedBlockingQueue<FLVData> getFlvdataqueue() {
		return flvdataqueue;
	}
}
