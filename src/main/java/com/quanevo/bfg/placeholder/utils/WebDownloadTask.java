/*
 * Copies the body of the first URL argument into the file named at construction, on AsyncTask's
 * background thread. The result is true on a finished copy and false on any exception, which is
 * only logged.
 */
package com.quanevo.bfg.placeholder.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a URL into a file in the background.
 */
public class WebDownloadTask extends AsyncTask<String, Void, Boolean>
{
	private final String m_Filename;

	public WebDownloadTask(String filename)
	{
		m_Filename = filename;
	}

	@Override
	protected Boolean doInBackground(String... urls)
	{
		// Try-with-resources closes both streams on success and on failure. The output file is
		// opened before any byte is read.
		try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(m_Filename))
		{
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			return true;
		}
		catch (Exception e)
		{
			Log.d("WebDownloadTask", "download failed: " + e);
			return false;
		}
	}
}
