/*
 * Streams an HTTP response into a local file, then starts installing that file on the main thread
 * and reports the finished download.
 */
package app.account

import app.net.SvrCtrl as SeedManager
import logging.Logger2
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun downloadFile(connection: HttpURLConnection, url: URL, outputStream: FileOutputStream, apkLocalFile: File) {
    try {
        connection.inputStream.use { inputStream ->
            SeedManager.startReport(url.toString())
            val buffer = ByteArray(4096)
            var bytesRead: Int
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
        }
        outputStream.close()
        // Installation runs in a separate coroutine, so reportApk is called without waiting for
        // it.
        CoroutineScope(Dispatchers.Main).launch { installApk(apkLocalFile) }
        SeedManager.reportApk(url.toString())
    } catch (error: Exception) {
        Logger2.logger.setTag("com.zalmefen")
        Logger2.logger.error(error)
    } finally {
        outputStream.close()
    }
}
