package com.quanevo.bfg.placeholder.server;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to the URL it is given and drops the answer.
 */
public class RequestToServer extends AsyncTask<String, Void, Void>
{
	@Override
	protected Void doInBackground(String... urls)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setRequestMethod("GET");
			connection.getResponseCode();
			connection.disconnect();
		}
		catch (Exception e)
		{
			Log.d("RequestToServer", "request failed: " + e);
		}
		return null;
	}
}
