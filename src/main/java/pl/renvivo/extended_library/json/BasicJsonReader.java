package pl.renvivo.extended_library.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a JSON object from a URL. A failed request, an HTTP status other than 2xx or a reply
 * that is not a JSON object throws JSONException; null is never returned.
 */
public class BasicJsonReader {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * GETs the url and parses the reply.
	 */
	public static JSONObject getJsonFrom(String url) throws JSONException {
		return request(url, null);
	}

	/**
	 * POSTs the parameters as form fields (application/x-www-form-urlencoded, UTF-8) and parses
	 * the reply. A null value is sent as an empty field.
	 */
	public static JSONObject getJSONFromUrlWithPost(String url, HashMap<String, String> postParams)
			throws JSONException {
		String body = "";
		try {
			if (postParams != null) {
				for (Map.Entry<String, String> entry : postParams.entrySet()) {
					if (body.length() > 0) body += "&";
					body += URLEncoder.encode(entry.getKey(), "UTF-8") + "="
							+ URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8");
				}
			}
		} catch (IOException e) {
			throw failure(url, e);
		}
		return request(url, body);
	}

	/**
	 * A GET when body is null, otherwise a POST of body.
	 */
	private static JSONObject request(String url, String body) throws JSONException {
		HttpURLConnection connection = null;
		try {
			if (url == null) throw new IOException("no url");
			connection = (HttpURLConnection) new URL(asciiUrl(url)).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new JSONException("HTTP " + status + " from " + withoutQuery(url));
			}
			return new JSONObject(read(connection.getInputStream()));
		} catch (IOException e) {
			throw failure(url, e);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Percent-encodes the characters beyond ASCII as UTF-8, as Android's HTTP client does with a
	 * typed search phrase.
	 */
	private static String asciiUrl(String url) throws IOException {
		StringBuilder out = new StringBuilder();
		for (char c : url.toCharArray()) {
			out.append(c < 128 ? String.valueOf(c) : URLEncoder.encode(String.valueOf(c), "UTF-8"));
		}
		return out.toString();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static JSONException failure(String url, IOException cause) {
		JSONException e = new JSONException("Request to " + withoutQuery(url) + " failed: " + cause);
		e.initCause(cause);
		return e;
	}

	/**
	 * Drops the query string, which holds the token, so it stays out of messages.
	 */
	private static String withoutQuery(String url) {
		return url == null || url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
	}
}
