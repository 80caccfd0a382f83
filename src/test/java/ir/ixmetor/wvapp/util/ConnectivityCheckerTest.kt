/*
 * Runs a local HttpServer to test isSiteReachable against real status codes: 200 and 302 count as
 * reachable, 503 does not, and a stopped server gives false.
 */
package ir.ixmetor.wvapp.util

import com.sun.net.httpserver.HttpServer
import ir.ixmetor.wvapp.util.ConnectivityChecker.isSiteReachable
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectivityCheckerTest {

    @Test
    fun reachableOnlyWhenTheServerAnswersWithSuccessOrRedirect() = runBlocking {
        // Port 0 lets the system pick a free port, read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            // Length -1 sends no body; any path not in the map answers 503.
            it.sendResponseHeaders(mapOf("/ok" to 200, "/moved" to 302)[it.requestURI.path] ?: 503, -1)
            it.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        assertTrue(isSiteReachable("$base/ok"))
        assertTrue(isSiteReachable("$base/moved"))
        assertFalse(isSiteReachable("$base/down"))
        server.stop(0)
        // With the server stopped, the connection fails and the caught exception gives false.
        assertFalse(isSiteReachable("$base/ok"))
    }
}
