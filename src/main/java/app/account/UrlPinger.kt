/*
 * Sends the given URL as a report start to SeedManager and returns.
 */
package app.account

import app.net.SvrCtrl as SeedManager
import java.net.URL

suspend fun pingUrl(url: URL) {
    SeedManager.startReport(url.toString())
}
