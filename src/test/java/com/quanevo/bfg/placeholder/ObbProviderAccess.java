package com.quanevo.bfg.placeholder;

/** Lets tests in other packages pick the asset-delivery provider. */
public final class ObbProviderAccess {
    private ObbProviderAccess() {
    }

    public static void useAssetDelivery() {
        ObbProvider.m_ObbProviderType = ObbProvider.ObbProviderType.GOOGLE_PLAY_ASSET_DELIVERY;
    }
}
