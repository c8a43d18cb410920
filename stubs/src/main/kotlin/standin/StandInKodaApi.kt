// Stand-in Koda API: a small HTTP server on a port of this machine, in place of the real service, which can't be
// reached. It accepts the API keys that it is given, each with its user id, and serves the jars in a folder as projects:
// id from the file name, name and version from the jar's plugin.yml, lastBuilt from the file's time.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StandInKodaApi(port: Int, private val projectsDir: File, private val apiKeys: Map<String, String>) {
    private val gson = Gson()
    private val serverKeys = ConcurrentHashMap<String, String>() // server key -> user id
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port = http.address.port

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split("/")
        if (path == listOf("link")) {
            val apiKey = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)?.get("apiKey")?.asString
            val userId = apiKeys[apiKey] ?: return reply(exchange, 401, mapOf("message" to "Invalid API key"))
            val serverKey = UUID.randomUUID().toString()
            serverKeys[serverKey] = userId
            return reply(exchange, 200, mapOf("serverKey" to serverKey, "userId" to userId, "message" to "Server linked to user $userId"))
        }
        val serverKey = exchange.requestHeaders.getFirst("X-Server-Key")
        if (!serverKeys.containsKey(serverKey ?: "")) return reply(exchange, 401, mapOf("message" to "Invalid server key"))
        val jar = File(projectsDir, "${path.getOrNull(1)}.jar")
        when {
            path == listOf("verify") -> reply(exchange, 200, mapOf("message" to "Server key is valid"))
            path == listOf("unlink") -> reply(exchange, 200, mapOf("message" to "Server unlinked from user ${serverKeys.remove(serverKey)}"))
            path == listOf("projects") -> reply(exchange, 200, projectsDir.listFiles { file -> file.extension == "jar" }!!.sorted().map(::info))
            path[0] != "projects" || path.size > 3 -> reply(exchange, 404, mapOf("message" to "No such call"))
            !jar.isFile -> reply(exchange, 404, mapOf("message" to "Project ${path[1]} not found"))
            path.size == 2 -> reply(exchange, 200, info(jar))
            path[2] == "download" -> reply(exchange, 200, jar.readBytes())
        }
    }

    private fun info(jar: File): Map<String, String> {
        val id = jar.nameWithoutExtension
        val yaml = pluginYaml(jar)
        val lastBuilt = Instant.ofEpochMilli(jar.lastModified()).toString()
        return mapOf("id" to id, "name" to (yaml?.get("name") ?: id).toString(), "version" to (yaml?.get("version") ?: "unknown").toString(), "lastBuilt" to lastBuilt)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** Arguments: port, projects folder, then the accepted API keys as key=userId. */
fun main(args: Array<String>) {
    val apiKeys = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
    val api = StandInKodaApi(args[0].toInt(), File(args[1]), apiKeys)
    println("Stand-in Koda API on http://127.0.0.1:${api.port}, serving ${File(args[1]).absolutePath}")
}
