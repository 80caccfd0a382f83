/*
 * Singleton of app-wide settings; here, the one host kept in-app.
 */
package ir.ixmetor.wvapp.config

object AppConfig {
    // Hosts whose pages stay in the app, with their subdomains
    val ALLOWED_HOSTS = listOf("app-host.example")
}
