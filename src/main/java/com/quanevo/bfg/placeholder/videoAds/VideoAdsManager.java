package com.quanevo.bfg.placeholder.videoAds;

import com.quanevo.bfg.placeholder.billing.ActivityObserver;

/**
 * The video ads' part in the activity's lifecycle. No ad network is part of this build.
 */
public class VideoAdsManager implements ActivityObserver
{
}
