package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics collector, the server at the hosts that Tyrantdb names. A JDK HTTP
 * server on 127.0.0.1 at a free port: it answers each POST with 200, unless told to refuse the
 * next ones with another status, and prints and keeps each record's path and decoded JSON.
 */
public class Collector {

	public static class Record {
		public final String path;
		public final JSONObject json;

		Record(String path, JSONObject json) {
			this.path = path;
			this.json = json;
		}

		/**
		 * True for a record at this path with this "name", or with any name when name is null.
		 */
		public boolean is(String path, String name) {
			return this.path.equals(path) && (name == null || name.equals(json.optString("name")));
		}

		public String toString() {
			return path + " " + json;
		}
	}

	private final HttpServer server;
	private final List<Record> records = new ArrayList<Record>();
	private int refusals = 0;
	private int refusalStatus;

	public Collector() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * The host for setHost and setCustomEventHost, ending with "/".
	 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Answers the next count POSTs with this status and keeps nothing of them.
	 */
	public synchronized void refuse(int count, int status) {
		refusals = count;
		refusalStatus = status;
	}

	public synchronized List<Record> records() {
		return new ArrayList<Record>(records);
	}

	/**
	 * The first record that matches, waiting up to millis for it; null when none came.
	 */
	public Record await(Predicate<Record> match, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			for (Record record : records()) {
				if (match.test(record)) {
					return record;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		int status = 200;
		synchronized (this) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
			} else if (refusals > 0) {
				refusals--;
				status = refusalStatus;
			} else {
				try {
					Record record = new Record(exchange.getRequestURI().getPath(), new JSONObject(
							URLDecoder.decode(body.toString("UTF-8"), "UTF-8")));
					records.add(record);
					System.out.println("collector: " + record);
				} catch (JSONException e) {
					status = 400;
				}
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
