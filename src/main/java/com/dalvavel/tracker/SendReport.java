package com.dalvavel.tracker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class SendReport extends AsyncTask<String, Integer, byte[]> {
	private Context mContext;
	private boolean debugMode;
	
	public SendReport(Context mContext, boolean debugMode) {
		super();
		this.mContext=mContext;
		this.debugMode = debugMode;
	}

	@Override
	protected byte[] doInBackground(String... arg) {
		String test = arg[0];

		if (test != null) {
			CRC32 crc = new CRC32();
			crc.update(test.getBytes(), 0, test.getBytes().length);

			long checksum = crc.getValue();

			String data = arg[0];
			String crcChecksum = String.valueOf(checksum);

			try {
				crcChecksum = URLEncoder.encode(crcChecksum, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			if (debugMode)
				Log.i("DalvavelAgent",
						"Data json lenght after encoding: "
								+ String.valueOf(data.length()));

			int timeoutSocket = 15000;
			int timeoutConnection = 10000;
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(
					"http://mob.tracker-backend.example/sd/k.html");
			try {
				// Add your data: the zlib bytes, carried unchanged by the form's ISO-8859-1 text
				data = new String(compress(data), "ISO-8859-1");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs.add(new BasicNameValuePair("data", data));
				nameValuePairs.add(new BasicNameValuePair("compressed", "zlib"));
				nameValuePairs.add(new BasicNameValuePair("crc", crcChecksum));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = null;
				try {
					response = httpclient.execute(httppost);
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// sprawdzam czy response nie jest null
				if (response != null) {
					String error = inputStreamToString(
							response.getEntity().getContent()).toString();
					if (debugMode)
						Log.i("DalvavelAgent", "Response status: "+ String.valueOf(response.getStatusLine()));
					if (debugMode)
						Log.i("DalvavelAgent", "Error status: " + error);
					
					try {
						JSONObject errorStatus = new JSONObject(error);
						String status = errorStatus.getString("msg");
						
						if(status.equals("ok")){
							
							DalvavelSQLiteHelper dbHelper = new DalvavelSQLiteHelper(mContext);
							dbHelper.clearPageViewsTable();
							dbHelper.clearEventsTable();
							
						}

					} catch (Exception e) {

						e.printStackTrace();
					}

				}

			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

		}

		return null;
	}

	private StringBuilder inputStreamToString(InputStream is) {
		String line = "";
		StringBuilder total = new StringBuilder();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Return full string
		return total;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		super.onPostExecute(result);
	}

	public static byte[] compress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(str.getBytes());
		deflater.close();
		byte[] dataSend = out.toByteArray();
		out.close();
		return dataSend;
	}

	public static String decompress(byte[] bytes) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		InflaterInputStream inflater = new InflaterInputStream(in);
		StringBuilder string = new StringBuilder();
		byte[] buffer = new byte[32];
		int read = -1;
		while ((read = inflater.read(buffer)) != -1) {
			string.append(new String(buffer, 0, read));
		}
		inflater.close();
		in.close();
		return string.toString();
	}
}
