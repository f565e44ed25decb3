package com.quanevo.bfg.placeholder.downloader;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

import java.io.File;

/**
 * Expansion-file (OBB) resources from Google Play. The game starts when the main expansion file of
 * this version is in the app's OBB folder. The Play downloader and its licence check are not part of
 * this build, so when the file is missing the player is told so and the game does not start.
 */
public class GooglePlayObbDownloaderClient
{
	public void onCreate()
	{
		GameActivity activity = GameActivity.getGameActivity();
		if (new File(getObbFilePath()).isFile())
		{
			activity.onObbResourceReady();
		}
		else
		{
			new AlertDialog.Builder(activity).setMessage(R.string.obb_missing).setCancelable(false).show();
		}
	}

	public void onStart() {}

	public void onResume() {}

	public void onStop() {}

	/** The main expansion file of this version: <obb dir>/main.<versionCode>.<package>.obb. */
	public String getObbFilePath()
	{
		GameActivity activity = GameActivity.getGameActivity();
		int versionCode = 0;
		try
		{
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return new File(activity.getObbDir(), "main." + versionCode + "." + activity.getPackageName() + ".obb").getPath();
	}
}
