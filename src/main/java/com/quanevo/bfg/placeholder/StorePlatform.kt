package com.quanevo.bfg.placeholder

import com.quanevo.cc5.BuildConfig

enum class StorePlatformType {
    GOOGLE_PLAY,
    AMAZON_APPSTORE,
    GALAXY_STORE
}

/**
 * The store the build is for, per the build's STORE_PLATFORM setting (the one analytics reads too).
 */
object StorePlatform {
    var storePlatformType: StorePlatformType = StorePlatformType.valueOf(BuildConfig.STORE_PLATFORM)

    val googlePlay: Boolean
        get() = storePlatformType == StorePlatformType.GOOGLE_PLAY
}
