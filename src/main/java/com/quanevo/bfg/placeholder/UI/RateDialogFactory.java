/*
 * Picks a rate dialog implementation once, from the store platform, and starts it on request.
 */
package com.quanevo.bfg.placeholder.UI;

import com.quanevo.bfg.placeholder.StorePlatform;

public class RateDialogFactory {
    private final RateDialogInterface m_RateDialogInterface;

    public RateDialogFactory() {
        switch (StorePlatform.INSTANCE.getStorePlatformType()) {
            case AMAZON_APPSTORE:
            case GOOGLE_PLAY:
                m_RateDialogInterface = new RateAppDialog();
                break;
            case GALAXY_STORE:
                m_RateDialogInterface = new GalaxyStoreReviewDialog();
                break;
            default:
                m_RateDialogInterface = null;
        }
    }

    /**
     * Does nothing on store types that have no rate dialog, since the field is null for them.
     */
    public void StartRateDialogActivity()
    {
        if (m_RateDialogInterface != null)
            m_RateDialogInterface.startRateDialog();
    }
}
