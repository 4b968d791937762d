/*
 * uploadAsrText and uploadAsrErrorInfo differ only in path. Each call runs on a new thread, so
 * uploads have no order between them, there is no retry, and the caller never learns the outcome
 * beyond the log.
 */
package cn.gardario.wechatsime.dataupload;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import cn.gardario.wechatsime.Constants;

/**
 * Posts the params form-encoded, off the main thread, to the speech server named by the
 * system property usc.server.
 */
public class FileUpload {

	public void uploadAsrText(Map<String, String> params) {
		post("/asrtext", params);
	}

	public void uploadAsrErrorInfo(Map<String, String> params) {
		post("/asrerror", params);
	}

	/**
	 * The map is read later on the new thread, so the caller should not change it after the call.
	 */
	private void post(final String path, final Map<String, String> params) {
		new Thread() {
			public void run() {
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> e : params.entrySet()) {
						if (body.length() > 0) {
							body.append('&');
						}
						// Keys and values are URL-encoded as UTF-8 and joined with &, so {a="b c"}
						// gives a=b+c. A null value is sent as the text null.
						body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(
							System.getProperty("usc.server", "http://localhost:8790") + path).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// getResponseCode sends the request and waits for the reply, within the 5 s
					// connect and read timeouts.
					Constants.iLog("FileUpload", path + " " + conn.getResponseCode());
					conn.disconnect();
				} catch (Exception e) {
					Constants.iLog("FileUpload", path + " failed: " + e);
				}
			}
		}.start();
	}
}
