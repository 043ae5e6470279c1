/*
 * Fetches the text of the /7.html page on the stream's host and passes it unparsed to the
 * callback, or null on any I/O failure.
 */
package com.caltanex.muzammilhasballah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page and hands the parsed status to its callback.
 */
class ShoutcastStatusTask extends TrackInfoTask<String, String> {

	private final ShoutcastStatusCallback callback;

	ShoutcastStatusTask(ShoutcastStatusCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			// Resolving the absolute path against the stream URL keeps the scheme, host and port
			// but drops the stream's own path.
			URL url = new URL(new URL(urls[0]), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// The body is decoded as UTF-8 whatever charset the server declares.
				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String html) {
		callback.onStatus(html);
	}
}
