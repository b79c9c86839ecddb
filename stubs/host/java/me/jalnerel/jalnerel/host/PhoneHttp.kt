// Host part (test class path, not a test): the phone's HttpURLConnection for https URLs. Under Robolectric a URL opens the
// JDK's, which differs from Android's (OkHttp's) in one way the app meets: the Facebook SDK puts every Graph connection in
// chunked streaming mode, a GET too; Android's then sends the GET without a body, the JDK's tries to write one and fails
// ("cannot write to a URLConnection if doOutput=false"). Here a connection streams chunked only once a body is written;
// all else is the JDK's connection.
package me.jalnerel.jalnerel.host

import java.io.InputStream
import java.io.OutputStream
import java.net.Authenticator
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.Permission
import java.security.Principal
import java.security.cert.Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

object PhoneHttp {
    private var installed = false

    /** https URLs open the phone's connection from now on (once per JVM, before the app's first request) */
    fun install() = synchronized(this) {
        if (installed) return
        // a URL made with the JDK's own handler, as the base of the ones the JDK opens
        val jdk = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol -> if (protocol != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection = Connection(URL(jdk, u.toExternalForm()).openConnection() as HttpsURLConnection)
            override fun openConnection(u: URL, proxy: Proxy): URLConnection = Connection(URL(jdk, u.toExternalForm()).openConnection(proxy) as HttpsURLConnection)
        } }
        installed = true
    }

    /** the JDK's connection, its chunked streaming mode kept back until a body is written */
    private class Connection(private val jdk: HttpsURLConnection) : HttpsURLConnection(jdk.url) {
        private var chunk: Int? = null

        override fun setChunkedStreamingMode(chunklen: Int) { check(!connected) { "Already connected" }; chunk = chunklen }
        override fun getOutputStream(): OutputStream { chunk?.let { jdk.setChunkedStreamingMode(it); chunk = null }; return jdk.outputStream }
        override fun connect() { jdk.connect(); connected = true }
        override fun getInputStream(): InputStream = jdk.inputStream.also { connected = true }
        override fun getResponseCode() = jdk.responseCode.also { connected = true }
        override fun disconnect() = jdk.disconnect()
        override fun usingProxy() = jdk.usingProxy()
        override fun setAuthenticator(auth: Authenticator) = jdk.setAuthenticator(auth)

        override fun setRequestMethod(method: String) { jdk.requestMethod = method }
        override fun getRequestMethod(): String = jdk.requestMethod
        override fun setRequestProperty(key: String, value: String?) = jdk.setRequestProperty(key, value)
        override fun addRequestProperty(key: String, value: String?) = jdk.addRequestProperty(key, value)
        override fun getRequestProperty(key: String): String? = jdk.getRequestProperty(key)
        override fun getRequestProperties(): MutableMap<String, MutableList<String>> = jdk.requestProperties
        override fun setFixedLengthStreamingMode(contentLength: Int) = jdk.setFixedLengthStreamingMode(contentLength)
        override fun setFixedLengthStreamingMode(contentLength: Long) = jdk.setFixedLengthStreamingMode(contentLength)
        override fun setInstanceFollowRedirects(followRedirects: Boolean) { jdk.instanceFollowRedirects = followRedirects }
        override fun getInstanceFollowRedirects() = jdk.instanceFollowRedirects
        override fun setConnectTimeout(timeout: Int) { jdk.connectTimeout = timeout }
        override fun getConnectTimeout() = jdk.connectTimeout
        override fun setReadTimeout(timeout: Int) { jdk.readTimeout = timeout }
        override fun getReadTimeout() = jdk.readTimeout
        override fun setDoInput(doinput: Boolean) { jdk.doInput = doinput }
        override fun getDoInput() = jdk.doInput
        override fun setDoOutput(dooutput: Boolean) { jdk.doOutput = dooutput }
        override fun getDoOutput() = jdk.doOutput
        override fun setUseCaches(usecaches: Boolean) { jdk.useCaches = usecaches }
        override fun getUseCaches() = jdk.useCaches
        override fun setDefaultUseCaches(defaultusecaches: Boolean) { jdk.defaultUseCaches = defaultusecaches }
        override fun getDefaultUseCaches() = jdk.defaultUseCaches
        override fun setIfModifiedSince(ifmodifiedsince: Long) { jdk.ifModifiedSince = ifmodifiedsince }
        override fun getIfModifiedSince() = jdk.ifModifiedSince
        override fun setAllowUserInteraction(allowuserinteraction: Boolean) { jdk.allowUserInteraction = allowuserinteraction }
        override fun getAllowUserInteraction() = jdk.allowUserInteraction

        override fun getResponseMessage(): String? = jdk.responseMessage
        override fun getErrorStream(): InputStream? = jdk.errorStream
        override fun getHeaderField(name: String?): String? = jdk.getHeaderField(name)
        override fun getHeaderField(n: Int): String? = jdk.getHeaderField(n)
        override fun getHeaderFieldKey(n: Int): String? = jdk.getHeaderFieldKey(n)
        override fun getHeaderFields(): MutableMap<String?, MutableList<String>> = jdk.headerFields
        override fun getHeaderFieldInt(name: String?, default: Int) = jdk.getHeaderFieldInt(name, default)
        override fun getHeaderFieldLong(name: String?, default: Long) = jdk.getHeaderFieldLong(name, default)
        override fun getHeaderFieldDate(name: String?, default: Long) = jdk.getHeaderFieldDate(name, default)
        override fun getContentType(): String? = jdk.contentType
        override fun getContentEncoding(): String? = jdk.contentEncoding
        override fun getContentLength() = jdk.contentLength
        override fun getContentLengthLong() = jdk.contentLengthLong
        override fun getDate() = jdk.date
        override fun getExpiration() = jdk.expiration
        override fun getLastModified() = jdk.lastModified
        override fun getContent(): Any? = jdk.content
        override fun getContent(classes: Array<Class<*>>?): Any? = jdk.getContent(classes)
        override fun getPermission(): Permission? = jdk.permission
        override fun getURL(): URL = jdk.url
        override fun toString() = jdk.toString()

        override fun getCipherSuite(): String? = jdk.cipherSuite
        override fun getLocalCertificates(): Array<Certificate>? = jdk.localCertificates
        override fun getServerCertificates(): Array<Certificate> = jdk.serverCertificates
        override fun getPeerPrincipal(): Principal = jdk.peerPrincipal
        override fun getLocalPrincipal(): Principal? = jdk.localPrincipal
        override fun setHostnameVerifier(v: HostnameVerifier) { jdk.hostnameVerifier = v }
        override fun getHostnameVerifier(): HostnameVerifier = jdk.hostnameVerifier
        override fun setSSLSocketFactory(sf: SSLSocketFactory) { jdk.sslSocketFactory = sf }
        override fun getSSLSocketFactory(): SSLSocketFactory = jdk.sslSocketFactory
    }
}
