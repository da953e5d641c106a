package com.bj58.spat.memcached;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A real memcached process on a free port of 127.0.0.1, and config files that point at servers.
 */
public class MemcachedServer {

	public final int port;
	private Process process;

	public MemcachedServer() throws Exception {
		this(freePort());
	}

	public MemcachedServer(int port) throws Exception {
		this.port = port;
		start();
	}

	public void start() throws Exception {
		// memcached refuses to start as root without -u; -U 0 turns off its UDP port.
		process = new ProcessBuilder("memcached", "-u", "root", "-l", "127.0.0.1", "-p",
				String.valueOf(port), "-U", "0").inheritIO().start();
		// Polls up to 100 times, 50 ms apart, giving about five seconds for a TCP connect to
		// succeed.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("memcached did not start on port " + port);
	}

	public void stop() throws InterruptedException {
		process.destroyForcibly();
		// Waits for the process to exit, so its port is released when this returns.
		process.waitFor();
	}

	/**
	 * Sends one text-protocol command and returns the first line of the answer.
	 */
	public String text(String command) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			// Text-protocol commands end in CRLF.
			socket.getOutputStream().write((command + "\r\n").getBytes("UTF-8"));
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))
					.readLine();
		}
	}

	public boolean holds(String key) throws IOException {
		// A miss answers only "END", and a hit starts with "VALUE".
		return text("get " + key).startsWith("VALUE");
	}

	public static int freePort() throws IOException {
		// Port 0 makes the OS pick a port, which is released again on return.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A new config file: keyPrefix "t_", the given socketPool attributes and further elements,
	 * a server per port, udpLog on 127.0.0.1:udpPort.
	 */
	public static String config(String socketPool, String elements, int udpPort, int... ports)
			throws IOException {
		File file = File.createTempFile("memcached", ".xml");
		file.deleteOnExit();
		try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
			out.println("<configuration><memcached keyPrefix=\"t_\"><servers>");
			for (int port : ports) {
				out.println("<add address=\"127.0.0.1\" port=\"" + port + "\"/>");
			}
			// socketPool attributes and the extra elements go in verbatim, so the caller must pass
			// well-formed XML.
			out.println("</servers><socketPool " + socketPool + "/>" + elements);
			out.println("<udpLog>127.0.0.1:" + udpPort + "</udpLog></memcached></configuration>");
		}
		return file.getPath();
	}
}
