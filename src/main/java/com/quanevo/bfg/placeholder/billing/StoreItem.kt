package com.quanevo.bfg.placeholder.billing

/** An item of the game's own store, as the game describes it. */
class StoreItem(
    val sku: String,
    val productName: String,
    val productDesc: String,
    val price: String,
    val currencySymbol: String
)
