package com.quanevo.bfg.placeholder;

import com.quanevo.cc5.BuildConfig;

/**
 * Where the game's resources come from, per the build's OBB_PROVIDER setting.
 */
public class ObbProvider
{
	public enum ObbProviderType
	{
		GOOGLE,
		GOOGLE_PLAY_ASSET_DELIVERY,
		NONE
	}

	static ObbProviderType m_ObbProviderType = ObbProviderType.valueOf(BuildConfig.OBB_PROVIDER);

	public static ObbProviderType getObbProviderType()
	{
		return m_ObbProviderType;
	}

	public static String getObbProviderTypeString()
	{
		return m_ObbProviderType.name();
	}
}
