/*
 * Sends log records to a server as signed HTTP GET requests in the background. Callers obtain the
 * single shared Sender, fill its parameter map and call send with a base URL; a SendTask then
 * appends Utils.addLogInfo() and each map entry as "&name=value", passes the string through
 * Utils.createSignature and requests the resulting URL. The static logSwitch gates every send.
 */
package com.bh.price.log;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.bh.price.util.Utils;
import com.bh.price.util.VersionUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class RemoteLog {

	class SendTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Exceptions of any kind are printed and dropped, so a failed send gives the caller no
			// signal.
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setIntParameter("http.socket.timeout",
						15000);
				httpClient.getParams().setIntParameter(
						"http.connection.timeout", 60000);

				// Parameters come from the shared mSender, not from whichever Sender started this
				// task; HashMap iteration order is unspecified, so the order of the appended pairs
				// may vary from send to send.
				Map<String, String> data = mSender.getParams();
				Iterator<String> iter = data.keySet().iterator();
				StringBuffer log = new StringBuffer();
				log.append(params[0]);
				log.append(Utils.addLogInfo());
				while (iter.hasNext()) {
					String name = iter.next();
					String value = data.get(name);
					log.append("&" + name + "=" + value);
				}
				String logApi = Utils.createSignature(log.toString());
				HttpGet request = new HttpGet(logApi);
				request.setHeader("User-Agent", "priletra" + "/shop/client/"
						+ "android" + "/" + VersionUtil.getVersionName() + "/"
						+ Build.VERSION.RELEASE);
				HttpResponse response = httpClient.execute(request);
				int code = response.getStatusLine().getStatusCode();
				httpClient.getConnectionManager().shutdown();
				if (code == 200) {
					Log.w(Tag, "loginfo-" + logApi + ", status is " + code);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public class Sender {
		private Map<String, String> params = null;

		public Sender() {
			params = new HashMap<String, String>();
		}

		/**
		 * Stores the caller's map reference rather than copying its entries, so later changes to
		 * that map show up in the next send.
		 */
		public void setParams(Map<String, String> params) {
			this.params = params;
		}

		public Map<String, String> getParams() {
			return params;
		}

		public void send(String logUrl) {
			if (logSwitch) {
				SendTask mSendTask = new SendTask();
				mSendTask.execute(new String[] { logUrl });
			} else {
				Log.w(Tag, "log switch in close");
			}

		}
	}

	private static final String Tag = "RemoteLog";
	private static Sender mSender = null;
	private static boolean logSwitch = true;

	public static void setLogSwitch(boolean status) {
		logSwitch = status;
	}

	public static Sender getSender() {
		if (mSender == null)
			mSender = (new RemoteLog()).new Sender();
		return mSender;
	}

}
