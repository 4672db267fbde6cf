/*
 * Publishes one stream to an RTMP server through LibRtmpNative. Each attempt connects with the
 * current query and reads invoke replies; a refusal that carries Adobe authentication details
 * leads to a new attempt with an answering query, any other outcome ends the loop with a status
 * code. Once published it sends the two config packets, then repeatedly sends whichever queue head
 * has the lower timestamp. The owner stops it by clearing isSend, and it always closes the
 * connection and posts RTMPTHREADEND at the end.
 */
package com.example.vjencoder.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.example.vjencoder.jni.LibRtmpNative;
import com.example.vjencoder.util.BuildRTMPBody;
import com.example.vjencoder.util.MyStatus;
import com.example.vjencoder.util.RTMPPacketData;
import com.example.vjencoder.util.RTMPReadPacketResult;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 推流线程: connects to the RTMP server, answers Adobe's authentication, and once the stream is
 * published sends the queued video and audio in timestamp order.
 */
public class RTMPSendThread extends Thread {
	private Handler handler;
	private String rtmpUrl;
	private String userName;
	private String password;
	private LinkedBlockingQueue<RTMPPacketData> videoQueue;
	private LinkedBlockingQueue<RTMPPacketData> audioQueue;
	private RTMPPacketData fistVideo;
	private RTMPPacketData fistAudio;
	/**
	 * Checked by the connect loop, the reply loop and the send loop.
	 */
	public boolean isSend = true;

	public RTMPSendThread(Handler handler, String rtmpUrl, String userName, String password,
			LinkedBlockingQueue<RTMPPacketData> videoQueue, LinkedBlockingQueue<RTMPPacketData> audioQueue,
			RTMPPacketData fistVideo, RTMPPacketData fistAudio) {
		this.handler = handler;
		this.rtmpUrl = rtmpUrl;
		this.userName = userName;
		this.password = password;
		this.videoQueue = videoQueue;
		this.audioQueue = audioQueue;
		this.fistVideo = fistVideo;
		this.fistAudio = fistAudio;
	}

	@Override
	public void run() {
		super.run();
		SendHandlerMessage(MyStatus.RTMPCONNECTING);
		String query = null;
		// Zero means keep trying; any other value is the final outcome.
		int status = 0;
		// 每次被拒绝后带着新的认证参数重连，直到发布成功或认证失败
		while (isSend && status == 0) {
			String description = publish(query);
			// Null means published, "" means the connection failed, any other text is a refusal
			// description.
			if (description == null) {
				status = MyStatus.RTMPCONNECTION;
			} else if (description.isEmpty()) {
				status = MyStatus.RTMPCONNECTFAIL;
			} else {
				// Kept for the next attempt; null means the refusal cannot be answered.
				query = authQuery(description);
				if (query == null) {
					status = refusal(description);
				}
			}
		}
		if (status != 0) {
			SendHandlerMessage(status);
		}
		if (status == MyStatus.RTMPCONNECTION) {
			// Config packets go out before any media.
			sendConfig(fistVideo);
			sendConfig(fistAudio);
			while (isSend) {
				RTMPPacketData video = videoQueue.peek();
				RTMPPacketData audio = audioQueue.peek();
				if (video == null && audio == null) {
					try {
						// Both queues empty: wait 5 ms and look again.
						sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// Video goes first when its timestamp is not later: video at 40 and audio at 46
				// sends video, and a tie also sends video.
				RTMPPacketData packet = (audio == null || (video != null && video.getTimestamp() <= audio.getTimestamp()))
						? videoQueue.poll() : audioQueue.poll();
				// Anything but 1 counts as a failed send and ends the loop.
				if (LibRtmpNative.rtmpsendPacket(packet.getData(), packet.getSize(), packet.getType(), packet.getTimestamp()) != 1) {
					SendHandlerMessage(MyStatus.RTMPCONNECTFAIL);
					break;
				}
			}
		}
		// Runs whatever the outcome, including a failed or stopped connect.
		LibRtmpNative.rtmpClose();
		SendHandlerMessage(MyStatus.RTMPTHREADEND);
	}

	/**
	 * Connects with the query and reads the replies until the stream is published (null), the
	 * connection fails ("") or the server refuses (the refusal's description).
	 */
	private String publish(String query) {
		// The connect packet carries the query, null on the first attempt.
		RTMPPacketData connect = new BuildRTMPBody().buildBodyDataForConnectPacketWithURL(rtmpUrl, query, null);
		if (LibRtmpNative.rtmpSetupURL(rtmpUrl, connect.getData(), connect.getSize()) != 1
				|| LibRtmpNative.connectStream() != 1) {
			return "";
		}
		RTMPReadPacketResult result = new RTMPReadPacketResult();
		while (isSend) {
			byte[] body = LibRtmpNative.readPacket();
			if (body == null) {
				return "";
			}
			// One result object reused, cleared before each packet.
			result.Clear();
			result.decodeInvokePacket(body);
			if ("_error".equals(result.command)) {
				// Closed before returning so the next attempt reconnects from scratch.
				LibRtmpNative.rtmpClose();
				return result.otherMessage == null ? "" : result.otherMessage;
			}
			// Only onStatus replies yield a code; all other replies are ignored.
			String code = "onStatus".equals(result.command) ? String.valueOf(result.result) : "";
			if (code.equals("NetStream.Publish.Start")) {
				return null;
			}
			if (code.contains("Failed") || code.contains("BadName")) {
				return "";
			}
		}
		// Reached when isSend is cleared mid-handshake.
		return "";
	}

	/** The query that answers Adobe's authentication, or null when the refusal is final. */
	private String authQuery(String description) {
		// Only Adobe authentication is answered, and an unknown user or rejected password is
		// final.
		if (!description.contains("authmod=adobe") || description.contains("reason=nosuchuser")
				|| description.contains("reason=authfailed")) {
			return null;
		}
		if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
			return null;
		}
		// First stage: send just the user; the server answers with reason=needauth and its salt
		// and challenge.
		if (!description.contains("reason=needauth")) {
			return "authmod=adobe&user=" + userName;
		}
		String salt = param(description, "salt");
		String challenge = param(description, "challenge");
		String opaque = param(description, "opaque");
		// Eight hex digits of client challenge.
		String ownChallenge = String.format("%08x", new SecureRandom().nextInt());
		// hash = Base64(MD5(user + salt + password)); response = Base64(MD5(hash + (opaque if
		// present, else challenge) + client challenge)).
		String hash = base64Md5(userName + salt + password);
		String response = base64Md5(hash + (opaque != null ? opaque : challenge) + ownChallenge);
		return "authmod=adobe&user=" + userName + "&challenge=" + ownChallenge + "&response=" + response
				+ (opaque != null ? "&opaque=" + opaque : "");
	}

	private int refusal(String description) {
		if (description.contains("reason=nosuchuser")) {
			return MyStatus.NAMEERROE;
		} else if (description.contains("reason=authfailed")) {
			return MyStatus.PASSERROR;
		} else if (description.contains("authmod=adobe") && (userName == null || userName.isEmpty())) {
			return MyStatus.NEEDAUTH;
		} else if (description.contains("authmod=adobe")) {
			return MyStatus.PASSNULL;
		}
		return MyStatus.DESCRIPTIONERROR;
	}

	/** The value of name in the description's "?a=b&c=d" part, or null. */
	private static String param(String description, String name) {
		// Only the text after the first '?' is searched, and the first matching pair wins: for
		// "?a=1&salt=x" the name "salt" gives "x".
		int start = description.indexOf('?');
		if (start < 0) {
			return null;
		}
		for (String pair : description.substring(start + 1).split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private static String base64Md5(String text) {
		try {
			// MD5 and UTF-8 are required on every Java platform; NO_WRAP keeps line breaks out of
			// the query.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendConfig(RTMPPacketData config) {
		// Skipped while the holder has no data yet.
		if (config != null && config.getData() != null) {
			LibRtmpNative.rtmpsendPacket(config.getData(), config.getSize(), config.getType(), config.getTimestamp());
		}
	}

	private void SendHandlerMessage(int whatcode) {
		if (handler != null) {
			Message message = handler.obtainMessage();
			message.what = whatcode;
			handler.sendMessage(message);
		}
	}
}
