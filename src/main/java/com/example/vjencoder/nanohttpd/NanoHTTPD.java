/*
 * Extends the fi.iki.elonen NanoHTTPD server, leaving serve to subclasses. Its Response adds a
 * constructor that streams one client's FLV through FLVInputStream with unknown length, so the
 * body is sent chunked and never ends. The stream first yields the header and first video and
 * audio tags from FlvFistFrame joined into one block, then the bytes of each tag taken from the
 * queue, blocking while the queue is empty.
 */
package com.example.vjencoder.nanohttpd;

import com.example.vjencoder.util.FlvFistFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The served NanoHTTPD with this app's Response, which can also stream a client's endless FLV
 * body.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	public NanoHTTPD(int port) {
		super(port);
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

		public Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
			super(status, mimeType, data, totalBytes);
		}

		/**
		 * A chunked, endless FLV body: the header and the first video and audio tags that
		 * flvFistFrame holds, then every tag taken from the client's queue.
		 */
		public Response(IStatus status, String mimeType, LinkedBlockingQueue<FLVData> queue, FlvFistFrame flvFistFrame) {
			// Length -1 marks the size as unknown, so NanoHTTPD sends the body chunked.
			super(status, mimeType, new FLVInputStream(queue, flvFistFrame), -1);
		}
	}

	public static Response newFixedLengthResponse(String msg) {
		return newFixedLengthResponse(Response.Status.OK, MIME_HTML, msg);
	}

	public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, String txt) {
		// Content length counts UTF-8 bytes, not characters, so "é" counts as 2.
		byte[] bytes = txt.getBytes(StandardCharsets.UTF_8);
		return new Response(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
	}

	@Override
	public abstract Response serve(IHTTPSession session);

	/** Reads the FLV stream of one client, blocking until the next tag is queued. */
	static class FLVInputStream extends InputStream {
		private final LinkedBlockingQueue<FLVData> queue;
		private FlvFistFrame flvFistFrame;
		/**
		 * Empty, so the first read fetches a block.
		 */
		private byte[] current = new byte[0];
		private int position = 0;

		FLVInputStream(LinkedBlockingQueue<FLVData> queue, FlvFistFrame flvFistFrame) {
			this.queue = queue;
			this.flvFistFrame = flvFistFrame;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// The mask turns the byte into 0..255 so a 0xFF byte is not read as end of stream.
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Loops because next can return an empty block (a type 1 entry or empty first frames);
			// this never returns -1, so the stream has no end.
			while (position >= current.length) {
				current = next();
				position = 0;
			}
			// Copies at most what is left of the block; the rest waits for the next call.
			int count = Math.min(len, current.length - position);
			System.arraycopy(current, position, b, off, count);
			position += count;
			return count;
		}

		private byte[] next() throws IOException {
			// The first frames are sent once, on the first fetch.
			if (flvFistFrame != null) {
				byte[] first = concat(flvFistFrame.getFlvheader(), flvFistFrame.getFistvideo(), flvFistFrame.getFistaudio());
				flvFistFrame = null;
				return first;
			}
			try {
				FLVData data = queue.take();
				// Type 1 entries carry the FLV header, already sent from flvFistFrame, so they are
				// skipped.
				return data.getType() == 1 ? new byte[0] : data.getData();
			} catch (InterruptedException e) {
				// An interrupted wait becomes an IO error so the server's write loop stops.
				throw new InterruptedIOException();
			}
		}

		private static byte[] concat(byte[]... parts) {
			int length = 0;
			for (byte[] part : parts) {
				// Null parts count as zero length and are skipped below.
				length += part == null ? 0 : part.length;
			}
			byte[] all = new byte[length];
			int pos = 0;
			for (byte[] part : parts) {
				if (part != null) {
					System.arraycopy(part, 0, all, pos, part.length);
					pos += part.length;
				}
			}
			return all;
		}
	}
}
