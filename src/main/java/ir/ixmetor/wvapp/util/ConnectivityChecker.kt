/*
 * Checks whether a URL answers over HTTP, running the blocking request on the IO dispatcher.
 */
package ir.ixmetor.wvapp.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ConnectivityChecker {

    // True when the server answers with a success or redirect status
    suspend fun isSiteReachable(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // Redirects are not followed, so a 3xx answer itself counts as reachable.
            connection.instanceFollowRedirects = false
            try {
                connection.responseCode in 200..399
            } finally {
                // Runs even when reading the status throws, so the connection is always released.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Bad URLs, non-HTTP schemes, refused connections and timeouts all end here as false.
            false
        }
    }
}
