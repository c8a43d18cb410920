package com.ixtalio.bridge.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixtalio.bridge.KodaBridgePlugin
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP client for the Koda API.
 *
 * Every call runs off the main thread and ends in its callback: a refused call or an unreachable API
 * arrives there as a failure with the API's or the exception's message.
 */
class KodaApiClient(private val apiUrl: String, private val plugin: KodaBridgePlugin) {

    private val httpClient = HttpClient.newHttpClient()
    private val gson = Gson()

    // The build of each project that this server downloaded
    private val downloadedBuilds = ConcurrentHashMap<String, ProjectInfo>()

    /**
     * Turns an API key into a server key and user id.
     */
    fun linkServer(apiKey: String, callback: (Boolean, String?, String?, String?) -> Unit) {
        send("/link", gson.toJson(mapOf("apiKey" to apiKey)), ::json) { json, error ->
            callback(json != null, json?.get("serverKey")?.asString, json?.get("userId")?.asString, json?.get("message")?.asString ?: error)
        }
    }

    /**
     * Lists the user's projects.
     */
    fun fetchProjects(callback: (Boolean, List<ProjectInfo>?, String?) -> Unit) {
        send("/projects", null, { gson.fromJson(String(it), Array<ProjectInfo>::class.java).toList() }) { projects, error ->
            callback(projects != null, projects, error)
        }
    }

    /**
     * Checks the server key with the API.
     */
    fun verifyServerKey(callback: (Boolean, String?) -> Unit) {
        send("/verify", null, ::json) { json, error -> callback(json != null, error) }
    }

    /**
     * Tells the API to forget the server key.
     */
    fun unlinkServer(callback: (Boolean, String?) -> Unit) {
        // The empty body makes this a POST; a null body would send a GET.
        send("/unlink", "", ::json) { json, error -> callback(json != null, json?.get("message")?.asString ?: error) }
    }

    /**
     * Downloads a project's jar to the given file, and remembers which build it was.
     */
    fun downloadProject(projectId: String, jarFile: File, callback: (Boolean, String?) -> Unit) {
        send("/projects/$projectId", null, ::projectInfo) { info, error ->
            if (info == null) return@send callback(false, error)
            // writeBytes gives Unit, so a written jar arrives as Unit, and a failed write arrives
            // as null with the exception's message.
            send("/projects/$projectId/download", null, { jarFile.writeBytes(it) }) { written, downloadError ->
                if (written != null) downloadedBuilds[projectId] = info
                callback(written != null, downloadError)
            }
        }
    }

    /**
     * Answers whether the project's build on the API differs from the one this server downloaded.
     */
    fun checkProjectUpdate(projectId: String, callback: (Boolean) -> Unit) {
        send("/projects/$projectId", null, ::projectInfo) { info, _ ->
            val downloaded = downloadedBuilds[projectId]
            // False when the call fails or this client never downloaded the project. A change in
            // version or lastBuilt alone counts, e.g. the same "1.0" rebuilt later.
            callback(info != null && downloaded != null && (info.version != downloaded.version || info.lastBuilt != downloaded.lastBuilt))
        }
    }

    private fun json(body: ByteArray) = gson.fromJson(String(body), JsonObject::class.java)

    private fun projectInfo(body: ByteArray) = gson.fromJson(String(body), ProjectInfo::class.java)

    /**
     * Sends a request with the server key (a POST when it has a body) and hands the parsed answer,
     * or the reason that there is none, to the callback.
     */
    private fun <T> send(path: String, body: String?, parse: (ByteArray) -> T, callback: (T?, String?) -> Unit) {
        runCatching {
            val request = HttpRequest.newBuilder(URI.create(apiUrl.trimEnd('/') + path))
                .header("X-Server-Key", plugin.serverKey ?: "")
            if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body))
            // A bad URL throws while the request is built, and getOrElse turns that into a failed
            // future so the callback still runs once.
            httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray())
        }.getOrElse { CompletableFuture.failedFuture(it) }.whenComplete { response, e ->
            val result = runCatching {
                // A wrapped failure is reported by its cause.
                if (e != null) throw e.cause ?: e
                if (response.statusCode() != 200) {
                    // The API's JSON "message" when the error body has one, otherwise e.g. "HTTP
                    // 500".
                    val message = runCatching { json(response.body()).get("message").asString }.getOrNull()
                    throw IOException(message ?: "HTTP ${response.statusCode()}")
                }
                // A body that doesn't parse also ends as a failure, since parse runs inside
                // runCatching.
                parse(response.body())
            }
            // A thrown exception with no message is reported by its toString, so its reason is
            // never null.
            callback(result.getOrNull(), result.exceptionOrNull()?.let { it.message ?: it.toString() })
        }
    }
}
