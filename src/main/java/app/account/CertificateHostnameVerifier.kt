package app.account

import com.zalmefen.MainActivity
import java.io.ByteArrayInputStream
import java.security.GeneralSecurityException
import java.security.cert.CertificateFactory
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

// Accepts a server by its certificate instead of its host name: the peer certificate at index must
// be signed by the bundled CA.
class CertificateHostnameVerifier(private val index: Int) : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession): Boolean {
        val ca = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(MainActivity.certBytes))
        return try {
            session.peerCertificates[index].verify(ca.publicKey)
            true
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: SSLPeerUnverifiedException) {
            false
        }
    }
}
