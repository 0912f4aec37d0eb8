/*
 * Passes the URL's string form to SeedManager.startReport and does nothing else.
 */
package app.account

import app.net.SvrCtrl as SeedManager
import java.net.URL

suspend fun reportUrl(url: URL) {
    SeedManager.startReport(url.toString())
}
