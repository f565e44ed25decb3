/*
 * Keeps a shared "server reachable" flag fresh. The first startChecks call starts one daemon
 * thread that repeatedly requests the club server's URL and stores whether it answered, and
 * isInternetAvailable returns the latest stored result.
 */
package com.quanevo.dominiclub

import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks in the background, every few seconds, that the club server answers.
 */
class ConnectionChecker {
    companion object staticFields {
        private const val CHECK_INTERVAL_MS = 2000L
        private const val TIMEOUT_MS = 2000

        /**
         * Volatile so callers on other threads see each new result from the checker thread. The
         * flag reads false until the first check finishes.
         */
        @Volatile
        private var m_available = false
        private var m_checker: Thread? = null

        @Synchronized
        fun startChecks() {
            // Synchronized together with this null check, it lets only the first call start a
            // thread. Later calls return at once.
            if (m_checker != null) return
            m_checker = Thread {
                while (true) {
                    m_available = serverAnswers()
                    // Each cycle takes the check time plus 2 s. An unreachable server can add up
                    // to 2 s for connecting and 2 s for reading.
                    Thread.sleep(CHECK_INTERVAL_MS)
                }
            }.apply {
                // As a daemon, the thread does not keep the process alive on its own.
                isDaemon = true
                start()
            }
        }

        /** The last check's result. */
        fun isInternetAvailable(): Boolean = m_available

        private fun serverAnswers(): Boolean = try {
            val context = Helper.getDominiClubFirebaseInstance().applicationContext
            val connection = URL(ServerHelper.getServerUrl(context)).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Reading the status code sends the request. Any HTTP status counts as an answer, and
            // any exception, including a timeout, yields false.
            connection.responseCode
            connection.disconnect()
            true
        } catch (e: Exception) {
            false
        }
    }
}
