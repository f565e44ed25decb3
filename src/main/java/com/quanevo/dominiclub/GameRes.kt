package com.quanevo.dominiclub

import org.json.JSONObject

/**
 * Game resources by type and currency, in the server's shape: {"COINS":{"FREE":n}}.
 */
class GameRes {
    enum class ResType { COINS }

    enum class CurrencyType { FREE }

    private val m_res = JSONObject()

    fun addResByTypeAndCurrency(type: ResType, currency: CurrencyType, amount: Int) {
        val byType = m_res.optJSONObject(type.name) ?: JSONObject().also { m_res.put(type.name, it) }
        byType.put(currency.name, byType.optInt(currency.name) + amount)
    }

    fun toJSON(): String = m_res.toString()
}
