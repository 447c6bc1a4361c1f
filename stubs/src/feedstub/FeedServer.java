/*
 * Stand-in for the city and weather feed server, which can't be had here. It answers the two
 * pages the app asks for from its own data files (stubs/feed/cities.csv, stubs/feed/weather.csv)
 * on 127.0.0.1, and points the JVM's http.proxyHost/http.proxyPort at itself so the app's
 * unchanged feed URLs reach it.
 */
package feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedServer {

	private static final String[] DAY_ATTRIBUTES = { "code", "symbol", "cloud", "temp", "max", "min",
			"rainfall", "rainchance", "windspeed", "winddir", "description" };

	private final HttpServer mServer;
	/** id;name;province;country;latitude;longitude */
	private final List<String[]> mCities = new ArrayList<String[]>();
	/** cityId;offset;code;symbol;cloud;temp;max;min;rainfall;rainchance;windspeed;winddir;description */
	private final List<String[]> mDays = new ArrayList<String[]>();

	private FeedServer(File dataDir) throws IOException {
		read(new File(dataDir, "cities.csv"), mCities);
		read(new File(dataDir, "weather.csv"), mDays);
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/service/CitySearchFeed.php", exchange -> answer(exchange, cities(query(exchange))));
		mServer.createContext("/service/WeatherFeed.php", exchange -> answer(exchange, weather(query(exchange))));
		mServer.createContext("/", exchange -> answer(exchange, null));
		mServer.start();
	}

	/** Starts the server on a free loopback port and routes the JVM's http requests to it. */
	public static FeedServer start() throws IOException {
		FeedServer server = new FeedServer(new File(System.getProperty("feed.data", "stubs/feed")));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Stops the server and drops the proxy settings: the feed is down afterwards. */
	public void stop() {
		mServer.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void read(File file, List<String[]> rows) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split(";", -1));
			}
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String raw = URI.create(exchange.getRequestURI().toString()).getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** search=prefix (with limit) lists matching names; next=longitude,latitude gives the nearest city. */
	private String cities(Map<String, String> params) {
		List<String[]> found = new ArrayList<String[]>();
		if (params.containsKey("next")) {
			String[] lonLat = params.get("next").split(",");
			double lon = Double.parseDouble(lonLat[0]);
			double lat = Double.parseDouble(lonLat[1]);
			String[] nearest = null;
			double best = Double.MAX_VALUE;
			for (String[] city : mCities) {
				double dLat = Double.parseDouble(city[4]) - lat;
				double dLon = (Double.parseDouble(city[5]) - lon) * Math.cos(Math.toRadians(lat));
				double distance = dLat * dLat + dLon * dLon;
				if (distance < best) {
					best = distance;
					nearest = city;
				}
			}
			if (nearest != null) {
				found.add(nearest);
			}
		} else if (params.containsKey("search")) {
			String prefix = params.get("search").toLowerCase(Locale.ROOT);
			int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
			for (String[] city : mCities) {
				if (found.size() < limit && city[1].toLowerCase(Locale.ROOT).startsWith(prefix)) {
					found.add(city);
				}
			}
		} else {
			return null;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cities>\n");
		for (String[] city : found) {
			xml.append("  <city id=\"").append(escape(city[0])).append("\" name=\"").append(escape(city[1]))
					.append("\" province-name=\"").append(escape(city[2])).append("\" country-name=\"")
					.append(escape(city[3])).append("\" latitude=\"").append(city[4]).append("\" longitude=\"")
					.append(city[5]).append("\"/>\n");
		}
		return xml.append("</cities>\n").toString();
	}

	/** The days of one city id, offset 0 being today; null (404) for an unknown id. */
	private String weather(Map<String, String> params) {
		String id = params.get("id");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather city=\"")
				.append(escape(String.valueOf(id))).append("\">\n");
		boolean any = false;
		for (String[] day : mDays) {
			if (day[0].equals(id)) {
				any = true;
				xml.append("  <day offset=\"").append(day[1]).append('"');
				for (int i = 0; i < DAY_ATTRIBUTES.length; i++) {
					xml.append(' ').append(DAY_ATTRIBUTES[i]).append("=\"").append(escape(day[i + 2])).append('"');
				}
				xml.append("/>\n");
			}
		}
		return any ? xml.append("</weather>\n").toString() : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
