package com.example.vjencoder;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Starts the servers a test talks to, the way the README does, and waits for their port. */
public final class Servers {
	/**
	 * Paths resolve against the project.basedir property, or else the working directory.
	 */
	static final File BASEDIR = new File(System.getProperty("project.basedir", "."));

	/** nginx with the repo's RTMP config, listening on 127.0.0.1:1935. */
	public static Process nginx() throws IOException {
		// nginx is run with -p target/nginx, so its logs folder is created first.
		File prefix = new File(BASEDIR, "target/nginx/logs");
		prefix.mkdirs();
		return start("nginx", 1935, "nginx", "-p", prefix.getParent(), "-c", new File(BASEDIR, "nginx/nginx.conf").getAbsolutePath());
	}

	/** Starts command, its output going to target/name.log, and waits until port listens. */
	public static Process start(String name, int port, String... command) throws IOException {
		// stderr is merged into stdout and written to target/name.log, replacing the log on each
		// start.
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(log(name)).start();
		// Up to 100 tries 100 ms apart, about 10 s. A successful connect means the port listens.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (IOException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException interrupted) {
					break;
				}
			}
		}
		// A process that never listened is not left running.
		process.destroy();
		throw new IOException("nothing listens on port " + port + " after starting " + command[0]);
	}

	public static File log(String name) {
		return new File(BASEDIR, "target/" + name + ".log");
	}
}
