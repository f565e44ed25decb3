package com.quanevo.bfg.placeholder;

import android.content.pm.PackageManager;

/**
 * Takes the permission results GameActivity forwards; a granted request lets the game go on.
 */
public class Permission
{
	private final GameActivity m_Activity;

	public Permission(GameActivity activity)
	{
		m_Activity = activity;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (grantResults.length == 0)
			return;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
				return;
		}
		m_Activity.permissionIsGranted();
	}
}
