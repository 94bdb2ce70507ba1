/*
 * Stand-in for the provider's servers, for tests and the start command: one HTTPS server on
 * 127.0.0.1:443 (stubs/hosts maps accounts.provider.example and directory.example to it) holding
 * the accounts, linked devices and inboxes of stubs/data.json, the subscriber-app routes, the tenant
 * directory and the uploaded images in stubs/uploads. It is not the provider's code.
 */
package com.obdero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private lateinit var data: JSONObject
    private val tokens = mutableMapOf<String, JSONObject>()
    private val failures = mutableMapOf<String, Int>()
    /** Every request's method and path, in order. */
    val requests = mutableListOf<String>()

    /**
     * Starts the server once per JVM, or resets its state to the data file. The reset is kept as
     * a Runnable in the system properties, which every Robolectric class loader shares.
     */
    fun start() {
        val running = System.getProperties()["stub.server.reset"] as? Runnable
        if (running != null) return running.run()
        reset()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stub-key.p12").use { keys.load(it, "changeit".toCharArray()) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(factory.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        System.getProperties()["stub.server.reset"] = Runnable { reset() }
    }

    @Synchronized
    private fun reset() {
        data = JSONObject(File("stubs/data.json").readText())
        tokens.clear()
        failures.clear()
        requests.clear()
    }

    private fun accounts() = data.getJSONArray("accounts").let { list -> List(list.length()) { list.getJSONObject(it) } }

    private fun handle(exchange: HttpExchange) = try { exchange.let {
        val path = it.requestURI.path
        requests += "${it.requestMethod} $path"
        when {
            path == "/api/tenant.php" -> tenant(it)
            path.startsWith("/uploads/") && !path.contains("..") -> file(it, File("stubs$path"))
            path.startsWith("/api/subscriber-app/") && it.requestMethod == "POST" ->
                subscriberApp(it, path.removePrefix("/api/subscriber-app/"), JSONObject(it.requestBody.readBytes().decodeToString().ifEmpty { "{}" }))
            else -> reply(it, 404, JSONObject().put("success", false).put("error", "NOT_FOUND"))
        }
    } } finally { exchange.close() }

    private fun tenant(exchange: HttpExchange) {
        val code = exchange.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("code=") }?.removePrefix("code=")
        val tenants = data.getJSONArray("tenants")
        val found = (0 until tenants.length()).map(tenants::getJSONObject).firstOrNull { it.getString("tenant_code") == code }
        if (found == null) reply(exchange, 404, JSONObject().put("success", false).put("error", "UNKNOWN_TENANT"))
        else reply(exchange, 200, JSONObject().put("success", true).put("tenant", found))
    }

    private fun subscriberApp(exchange: HttpExchange, route: String, body: JSONObject) {
        if (route == "verify.php") return verify(exchange, body)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = tokens[token] ?: return reply(exchange, 401, JSONObject().put("success", false).put("error", "UNAUTHORIZED"))
        when (route) {
            "status.php" -> reply(exchange, 200, subscriber(account))
            "notifications.php" -> {
                val inbox = account.getJSONArray("inbox")
                val before = body.optString("before_id").toLongOrNull() ?: Long.MAX_VALUE
                val older = (0 until inbox.length()).map(inbox::getJSONObject).filter { it.getString("id").toLong() < before }
                val page = older.take(data.getInt("page_size"))
                reply(exchange, 200, JSONObject().put("success", true).put("active_count", inbox.length())
                    .put("notifications", JSONArray(page))
                    .put("next_before_id", if (older.size > page.size) page.last().getString("id") else JSONObject.NULL))
            }
            "dismiss-notification.php" -> {
                val inbox = account.getJSONArray("inbox")
                (0 until inbox.length()).firstOrNull { inbox.getJSONObject(it).getString("id") == body.optString("notification_id") }?.let(inbox::remove)
                reply(exchange, 200, JSONObject().put("success", true))
            }
            "unlink.php" -> {
                tokens.remove(token)
                account.remove("linked_device")
                reply(exchange, 200, JSONObject().put("success", true))
            }
            "push-token.php" -> {
                if (!body.optString("fcm_token").matches(Regex("[A-Za-z0-9_:.-]{1,2048}"))) {
                    return reply(exchange, 422, JSONObject().put("success", false).put("error", "INVALID_PUSH_TOKEN"))
                }
                account.put("push_token", body.getString("fcm_token"))
                reply(exchange, 200, JSONObject().put("success", true))
            }
            else -> reply(exchange, 404, JSONObject().put("success", false).put("error", "NOT_FOUND"))
        }
    }

    private fun verify(exchange: HttpExchange, body: JSONObject) {
        val number = body.optString("account_number")
        if ((failures[number] ?: 0) >= 5) return reply(exchange, 429, JSONObject().put("success", false).put("error", "TOO_MANY_ATTEMPTS"))
        val account = accounts().firstOrNull {
            it.getString("account_number") == number && it.getString("last_name").equals(body.optString("last_name"), true)
        }
        if (account == null) {
            failures[number] = (failures[number] ?: 0) + 1
            return reply(exchange, 401, JSONObject().put("success", false).put("error", "VERIFY_FAILED"))
        }
        val device = body.optString("device_name")
        if (account.has("linked_device") && account.getString("linked_device") != device) {
            return reply(exchange, 409, JSONObject().put("success", false).put("code", "ACCOUNT_ALREADY_LINKED"))
        }
        tokens.values.removeAll { it === account }
        val token = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = account
        account.put("linked_device", device)
        reply(exchange, 200, subscriber(account).put("device_token", token))
    }

    private fun subscriber(account: JSONObject) = JSONObject().put("success", true).also { reply ->
        listOf("company_name", "client_name", "account_number", "internet_status", "portal_url", "logo_url")
            .forEach { reply.put(it, account.opt(it)) }
    }

    /** The push token that the device linked to this account registered, if any. */
    @Synchronized
    fun pushToken(accountNumber: String): String? =
        accounts().first { it.getString("account_number") == accountNumber }.optString("push_token").ifEmpty { null }

    /** Ids left in this account's inbox. */
    @Synchronized
    fun inboxIds(accountNumber: String): List<String> =
        accounts().first { it.getString("account_number") == accountNumber }.getJSONArray("inbox")
            .let { inbox -> List(inbox.length()) { inbox.getJSONObject(it).getString("id") } }

    private fun file(exchange: HttpExchange, file: File) {
        if (!file.isFile) return reply(exchange, 404, JSONObject().put("success", false).put("error", "NOT_FOUND"))
        exchange.responseHeaders.set("Content-Type", if (file.name.endsWith(".webp")) "image/webp" else "application/octet-stream")
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.write(file.readBytes())
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
