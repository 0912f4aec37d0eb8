package app.account

import app.net.SeedManager
import java.net.URL

suspend fun reportUrl(url: URL) {
    SeedManager.startReport(url.toString())
}
