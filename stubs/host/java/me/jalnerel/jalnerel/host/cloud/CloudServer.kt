// Host-side stand-in for the app's cloud (the vendor's account/sync/effects API, the reliability collector, the
// firmware hosts and the campaign server) and Facebook's Graph, which can't be had: an HTTPS server on this machine on
// port 443, under their host names, with its own self-signed certificate; the state it keeps lives in CloudApi. The JVM is started with
// -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit;
// start() writes both files (and DIR/cloud-tls.p12) and must run before the app builds its first HTTPS client.
package me.jalnerel.jalnerel.host.cloud

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * One server per JVM, whichever class loader (plain JVM or a Robolectric sandbox) calls first: the running instance is
 * kept in the system properties, and the copies of this object in other loaders hand their calls to it. Everything
 * crosses loaders as Strings: [state] is a JSON dump, [feed] takes JSON.
 */
object CloudServer {
    const val CLOUD = "my.vendor.example"
    const val COLLECTOR = "collector.vendor.example"
    const val FIRMWARE = "firmware.vendor.example"
    const val FIRMWARE_CN = "firmware-cn.vendor.example"
    const val SITE = "vendor.example"
    const val CAMPAIGN = "api.example"
    // Facebook's Graph, which the app asks for a signed-in user's profile (a sign-in service, not rebuilt)
    const val FACEBOOK_GRAPH = "graph.facebook.com"
    private val HOSTS = listOf(CLOUD, COLLECTOR, FIRMWARE, FIRMWARE_CN, SITE, CAMPAIGN, FACEBOOK_GRAPH)
    private const val KEY = "me.jalnerel.jalnerel.host.cloud.CloudServer"
    private const val PASSWORD = "changeit"

    private val api = CloudApi()
    private var server: HttpsServer? = null

    /** Starts the server unless one already runs in this JVM; [graph]: Facebook's Graph resolves to it too from now on (the start command,
     *  a test of the Facebook sign-in; elsewhere in tests the SDK's own requests stay off the network). */
    fun start(graph: Boolean = false): CloudServer = synchronized(System.getProperties()) {
        writeHosts(if (graph) HOSTS else HOSTS - FACEBOOK_GRAPH)
        if (System.getProperties()[KEY] == null) {
            val trustStore = System.getProperty("javax.net.ssl.trustStore")
                ?: File(System.getProperty("java.io.tmpdir"), "jalnerel-cloud/truststore.p12").path
            val dir = File(trustStore).absoluteFile.parentFile.apply { mkdirs() }
            val ctx = tls(dir, File(trustStore).absoluteFile)
            server = HttpsServer.create(InetSocketAddress(address(), 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ctx)
                createContext("/") { api.handle(it) }
                executor = Executors.newCachedThreadPool { r -> Thread(r, "cloud-server").apply { isDaemon = true } }
                start()
            }
            System.getProperties()[KEY] = this
        }
        this
    }

    /** Stops the server and forgets everything it stored. */
    fun stop() {
        synchronized(System.getProperties()) {
            val owner = System.getProperties()[KEY] ?: return
            if (owner !== this) {
                owner.javaClass.getMethod("stop").invoke(owner)
                return
            }
            server?.let { it.stop(0); (it.executor as? ExecutorService)?.shutdownNow() }
            server = null
            api.reset()
            System.getProperties().remove(KEY)
        }
    }

    /** Forgets everything stored, keeping the server running. */
    fun reset() = relay("reset") { api.reset() }

    /** Everything stored, as one JSON object (accounts, tokens, homesync, effects, playlists, requests…). */
    fun state(): String = relay("state") { api.state() }

    /**
     * Stores what the real cloud learns from elsewhere than the app (devices, the web, the vendor): kind is one of
     * device, backup, firmware, effect, playlist, tags, layout, f1, config, homesync, campaign (see CloudApi.feed). Returns what was stored.
     */
    fun feed(kind: String, json: String): String = relay("feed", kind, json) { api.feed(kind, json) }

    @Suppress("UNCHECKED_CAST")
    private fun <T> relay(name: String, vararg args: String, local: () -> T): T {
        val owner = System.getProperties()[KEY]
        if (owner == null || owner === this) return local()
        return owner.javaClass.getMethod(name, *Array(args.size) { String::class.java }).invoke(owner, *args) as T
    }

    /** This machine's address the stand-ins listen on: -Dhost.address (any 127.x.x.x, so that two builds can run side by side), else loopback. */
    fun address(): InetAddress = System.getProperty("host.address")?.let { InetAddress.getByName(it) } ?: InetAddress.getLoopbackAddress()

    /** Rewrites the file named by jdk.net.hosts.file: this machine's /etc/hosts plus the cloud's names. */
    private fun writeHosts(names: List<String>) {
        val path = System.getProperty("jdk.net.hosts.file")
            ?: return System.err.println("CloudServer: -Djdk.net.hosts.file is not set, so the cloud's names won't resolve here")
        val loopback = address().hostAddress
        val system = runCatching { File("/etc/hosts").readLines() }.getOrDefault(emptyList())
            .filter { line -> line.trim().split(Regex("\\s+")).drop(1).none { it in HOSTS } }
        val lines = system + (if (system.any { Regex("\\slocalhost(\\s|$)").containsMatchIn(it) }) emptyList() else listOf("$loopback localhost")) +
            "$loopback ${names.joinToString(" ")}"
        val text = lines.joinToString("\n", postfix = "\n")
        val file = File(path).absoluteFile.apply { parentFile.mkdirs() }
        if (file.isFile && file.readText() == text) return
        val tmp = File(file.path + ".tmp").apply { writeText(text) }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * The server's key pair and certificate (made once by the JDK's keytool, with every host name as a SAN, then reused
     * while it names them all), and a trust store holding it plus the JDK's CAs, which the JVM's default trust (OkHttp, HttpsURLConnection) uses.
     */
    private fun tls(dir: File, trustFile: File): SSLContext {
        val pass = PASSWORD.toCharArray()
        val keyFile = File(dir, "cloud-tls.p12")
        val names = runCatching { (KeyStore.getInstance("PKCS12", "SUN").apply { keyFile.inputStream().use { load(it, pass) } }
            .getCertificate("cloud") as X509Certificate).subjectAlternativeNames.map { it[1] } }.getOrDefault(emptyList())
        if (!names.containsAll(HOSTS)) {
            keyFile.delete()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-alias", "cloud", "-dname", "CN=$CLOUD", "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" },
                "-keystore", keyFile.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
        }
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { keyFile.inputStream().use { load(it, pass) } }
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null) }
        runCatching {
            KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { load(it, pass) }
            }
        }.getOrNull()?.let { ca -> ca.aliases().toList().forEach { trust.setCertificateEntry(it, ca.getCertificate(it)) } }
        trust.setCertificateEntry("jalnerel-cloud", keys.getCertificate("cloud"))
        val trustPassword = System.getProperty("javax.net.ssl.trustStorePassword") ?: PASSWORD
        trustFile.outputStream().use { trust.store(it, trustPassword.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", trustPassword)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass) }
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trust) }
        val ctx = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        // The JDK's TLS reads its list of curves once, through the first security provider; Robolectric puts Conscrypt
        // first, which can't answer, so that first read is made now with the providers ahead of the JDK's set aside.
        val ahead = Security.getProviders().takeWhile { it.name != "SUN" }
        ahead.forEach { Security.removeProvider(it.name) }
        try {
            ctx.createSSLEngine()
        } finally {
            ahead.forEachIndexed { i, provider -> Security.insertProviderAt(provider, i + 1) }
        }
        SSLContext.setDefault(ctx)
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        return ctx
    }
}
