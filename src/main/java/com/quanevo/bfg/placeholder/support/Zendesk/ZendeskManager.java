package com.quanevo.bfg.placeholder.support.Zendesk;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

/**
 * The support settings. No support SDK is part of this build: support is the help centre's page.
 */
public class ZendeskManager
{
	private static final ZendeskManager s_Instance = new ZendeskManager();
	private String m_HelpCenterUrl;

	public static ZendeskManager getInstance()
	{
		return s_Instance;
	}

	public void init()
	{
		m_HelpCenterUrl = GameActivity.getGameActivity().getString(R.string.zendesk_help_center_url);
	}

	public String getHelpCenterUrl()
	{
		return m_HelpCenterUrl;
	}
}
