package com.baidu.mobads.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad server, on 127.0.0.1: /ads/page.html answers an ad page for its query
 * (appsid, adid, size) whose link is the ad's landing page; any other path serves the bytes put
 * there, honouring a Range header. Each request is kept as "path?query Range" for a run to read.
 * dropAfter, when not negative, cuts every answer after that many bytes, as a lost connection;
 * with hold set, such an answer waits there for hold instead, then sends the rest, as a slow server.
 */
public final class AdServer {
	public static final String AD_PAGE = "/ads/page.html";
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile int dropAfter = -1;
	public volatile CountDownLatch hold;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void put(String path, byte[] body) {
		files.put(path, body);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestURI() + (range == null ? "" : " " + range));
		byte[] body = files.get(path);
		int status = 200;
		if (AD_PAGE.equals(path)) {
			String query = exchange.getRequestURI().getRawQuery();
			body = ("<html><body><a href=\"" + url("/landing?" + query) + "\">ad for " + query
					+ "</a></body></html>").getBytes("UTF-8");
		} else if (body == null) {
			status = 404;
			body = new byte[0];
		} else if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-");
			int from = Integer.parseInt(ends[0]);
			int to = ends.length > 1 ? Math.min(Integer.parseInt(ends[1]), body.length - 1) : body.length - 1;
			byte[] part = new byte[Math.max(0, to - from + 1)];
			System.arraycopy(body, from, part, 0, part.length);
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			status = 206;
			body = part;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		int cut = dropAfter;
		CountDownLatch wait = hold;
		if (cut >= 0 && cut < body.length) {
			out.write(body, 0, cut);
			out.flush();
			if (wait == null) {
				throw new IOException("connection dropped");
			}
			try {
				wait.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out.write(body, cut, body.length - cut);
		} else {
			out.write(body);
		}
		out.close();
	}
}
