/*
 * Runs Koda Bridge end to end against a StandInKodaApi on a local port and a StandInServer in a
 * temporary folder. The plugin's jar is built from target/classes. Each test types /koda lines
 * through koda(), which records every message sent to its sender in output; awaits then poll
 * output until each expected text appears or ten seconds pass. Config edits are made with the
 * server stopped, followed by a fresh start. setUp and tearDown build and end a new server and API
 * for each test, so tests share no state.
 */
package com.ixtalio.bridge

import java.io.File
import java.net.URLClassLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.StandInKodaApi
import standin.StandInServer

/** The main class of the project jars that the tests put on the stand-in Koda API. */
class SampleProject : JavaPlugin()

/**
 * Each job of Koda Bridge, with the plugin's jar in the stand-in server's plugins/ and api-url pointing at the stand-in Koda API.
 */
class KodaBridgeTest {

    @TempDir
    lateinit var dir: File
    private lateinit var api: StandInKodaApi
    private lateinit var server: StandInServer
    /**
     * Messages arrive from the server's main and async threads while the test thread reads, so the
     * list must be thread-safe.
     */
    private val output = CopyOnWriteArrayList<String>()
    /**
     * Read from disk on each use, so it shows what the plugin last saved.
     */
    private val config get() = File(dir, "plugins/KodaBridge/config.yml")

    @BeforeEach
    fun setUp() {
        // The API lists this folder on each request, so jars written later, as in the auto-sync
        // test, are served too.
        project("alpha", "Alpha", "1.0")
        project("beta", "Beta", "1.0")
        jar("projects/broken.jar", mapOf("readme.txt" to "no plugin.yml".toByteArray()))
        // Port 0 lets the system pick a free port; api.port reads back the one chosen.
        api = StandInKodaApi(0, File(dir, "projects"), mapOf("key-1" to "user-1"))
        val classes = File("target/classes")
        // Needs compiled main classes in target/classes; each file there goes into the jar under
        // its relative path.
        jar("plugins/KodaBridge.jar", classes.walk().filter { it.isFile }.associate { it.relativeTo(classes).path to it.readBytes() })
        start()
        // The first start wrote the default config.yml. Stopping before the edit lets the plugin
        // instance of the next start read the new values.
        server.stop()
        // String.replace changes nothing when the text is absent, so a changed default api-url or
        // interval would go unnoticed here. The interval drops from 300 to 1 for the auto-sync
        // test, which waits at most ten seconds.
        config.writeText(config.readText().replace("https://bridge-api.example", "http://127.0.0.1:${api.port}").replace("interval: 300", "interval: 1"))
        start()
    }

    @AfterEach
    fun tearDown() {
        // Some tests have already stopped the server; a second stop submits to a shut-down
        // executor, which throws, so that failure is ignored.
        runCatching { server.stop() }
        api.stop()
    }

    @Test
    fun `enable writes the default config and prints the banner, then whether the server is linked`() {
        assertTrue("unload-on-disable: true" in config.readText())
        await("Koda Bridge v1.0.0")
        await("Server not linked")
        koda("link key-1", "linked")
        restart()
        await("Server linked!")
    }

    @Test
    fun `help lists the commands for no subcommand or an unknown one`() {
        koda("", "/koda pull <id> - Download and load project")
        koda("nonsense", "/koda unlink - Unlink server")
    }

    @Test
    fun `link saves the server key and user id, and refuses no key, a refused key and a second link`() {
        koda("link", "Usage: /koda link <api-key>")
        koda("link wrong", "Failed to link: Invalid API key")
        koda("link key-1", "✅ Server linked to user user-1")
        assertTrue(Regex("server-key: [0-9a-f-]{36}\\s+user-id: user-1").containsMatchIn(config.readText()))
        koda("link key-1", "already linked")
    }

    @Test
    fun `list shows each project's state, clickable id and version, or the API's failure`() {
        koda("link key-1", "linked")
        koda("pull alpha", "running")
        // The ' -> /koda pull alpha' part is the click event value that koda() appends.
        koda("list", "Alpha - ✅ Running", "ID: alpha | v1.0 -> /koda pull alpha", "Beta - ⭕ Unloaded")
        api.stop()
        koda("list", "Failed to fetch projects")
    }

    @Test
    fun `pull downloads the jar, loads it as a plugin and saves it`() {
        koda("link key-1", "linked")
        koda("pull alpha", "Project loaded and running!")
        assertTrue(File(dir, "plugins/KodaProjects/alpha.jar").isFile)
        assertEquals(listOf("KodaBridge 1.0.0", "Alpha 1.0"), running())
        assertTrue("- alpha" in config.readText())
    }

    @Test
    fun `pull refuses no id, a loaded project, an unknown id and a jar that is no plugin`() {
        koda("link key-1", "linked")
        koda("pull", "Usage: /koda pull <project-id>")
        koda("pull alpha", "running")
        koda("pull alpha", "Project alpha is already loaded!", "Failed to load project")
        koda("pull nope", "Download failed: Project nope not found", "Failed to load project")
        koda("pull broken", "Failed to load plugin from broken.jar", "Failed to load project")
        assertEquals(listOf("KodaBridge 1.0.0", "Alpha 1.0"), running())
    }

    @Test
    fun `commands that need a link say so while not linked`() {
        listOf("list", "pull alpha", "reload alpha", "status", "unlink").forEach { koda(it, "not linked") }
    }

    @Test
    fun `reload loads a project afresh, and loads one that is not loaded`() {
        koda("link key-1", "linked")
        koda("pull alpha", "running")
        // Alpha is the last plugin enabled; its class loader is kept so the test can check
        // afterwards that it was closed.
        val unloaded = server.plugins.last().javaClass.classLoader as URLClassLoader
        koda("reload alpha", "Unloaded project: Alpha", "Project reloaded!")
        assertEquals(null, unloaded.findResource("plugin.yml")) // its jar is closed
        koda("reload beta", "Project beta is not loaded, loading instead", "Project reloaded!")
        assertEquals(listOf("KodaBridge 1.0.0", "Alpha 1.0", "Beta 1.0"), running())
    }

    @Test
    fun `status shows the connection, user and loaded projects, or that the key is refused`() {
        koda("link key-1", "linked")
        koda("pull alpha", "running")
        koda("status", "✅ Connected", "User ID: user-1", "Loaded Projects: 1")
        server.stop()
        // The new key was never issued by the API, which answers it with 401 and this message.
        config.writeText(config.readText().replace(Regex("server-key: .*"), "server-key: stale"))
        start()
        koda("status", "Connection failed: Invalid server key")
    }

    @Test
    fun `unlink tells the API, unloads every project and clears the link`() {
        koda("link key-1", "linked")
        koda("pull alpha", "running")
        koda("unlink", "✅ Server unlinked from user user-1", "All Koda projects have been unloaded.")
        assertEquals(listOf("KodaBridge 1.0.0"), running())
        // SnakeYAML writes the cleared strings as '' and the empty list as [].
        assertTrue(Regex("server-key: ''\\s+user-id: ''\\s+linked: false\\s+loaded-projects: \\[]").containsMatchIn(config.readText()))
    }

    @Test
    fun `tab completion offers the subcommands that start with what was typed`() {
        // trimEnd(' ') keeps the tab, and a line ending in a tab makes the server send the
        // completions joined by spaces.
        koda("l\t", "link list")
    }

    @Test
    fun `a sender without koda admin is refused`() {
        koda("link key-1", "You don't have permission to use this command.", admin = false)
        koda("status", "not linked")
    }

    @Test
    fun `enabling while linked loads the saved projects again`() {
        koda("link key-1", "linked")
        koda("pull alpha", "running")
        restart()
        // No command output marks when the saved projects are loaded, so the test polls the plugin
        // list instead.
        awaitThat("Alpha running") { running() == listOf("KodaBridge 1.0.0", "Alpha 1.0") }
    }

    @Test
    fun `auto-sync reloads a loaded project whose build changed`() {
        koda("link key-1", "linked")
        restart()
        koda("pull alpha", "running")
        // Rewrites alpha's jar with a new version and a new file time, the two fields that
        // checkProjectUpdate compares.
        project("alpha", "Alpha", "2.0")
        await("Auto-reload complete for alpha")
        assertEquals(listOf("KodaBridge 1.0.0", "Alpha 2.0"), running())
    }

    @Test
    fun `disable unloads every project`() {
        koda("link key-1", "linked")
        koda("pull alpha", "running")
        server.stop()
        await("Unloaded project: Alpha")
    }

    private fun start() {
        // Each start makes a new server whose plugins come from new class loaders, so plugin
        // classes and their config are fresh.
        server = StandInServer(dir) { output += it }
        server.start()
    }

    private fun restart() {
        server.stop()
        start()
    }

    private fun running() = server.plugins.map { "${it.name} ${it.description.version}" }

    /** Types a /koda line at the server, as an op or as a sender without permissions, and waits for each expected text. */
    private fun koda(line: String, vararg expected: String, admin: Boolean = true) {
        // Cleared first so the awaits below match lines printed since this command. A line from
        // earlier background work can still land after the clear.
        output.clear()
        // trimEnd(' ') drops the space left by an empty line: koda("") sends 'koda', not 'koda '
        // with one empty argument.
        server.dispatch("koda $line".trimEnd(' '), object : CommandSender {
            override fun hasPermission(name: String) = admin
            override fun sendMessage(message: Component) {
                // Only the direct children's click events are read; a click on the top component
                // or a deeper one is not recorded.
                val clicks = message.children().mapNotNull { it.clickEvent()?.value() }
                output += PlainTextComponentSerializer.plainText().serialize(message) + clicks.joinToString("") { " -> $it" }
            }
        })
        // Expected texts may arrive in any order; each is awaited as a substring of some line.
        expected.forEach(::await)
    }

    private fun await(text: String) = awaitThat("'$text' in $output") { output.any { text in it } }

    private fun awaitThat(what: String, condition: () -> Boolean) {
        // Ten-second limit, polled every 20 ms; check throws IllegalStateException with the what
        // text when time runs out.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            Thread.sleep(20)
        }
    }

    /** A project jar whose main class, SampleProject renamed, is found in the jar alone, as a project's classes are. */
    private fun project(id: String, name: String, version: String) = jar("projects/$id.jar", mapOf(
        "plugin.yml" to "name: $name\nversion: '$version'\nmain: com.ixtalio.bridge.ProjectSample\n".toByteArray(),
        "com/ixtalio/bridge/ProjectSample.class" to String(SampleProject::class.java.getResourceAsStream("SampleProject.class")!!
            .readBytes(), Charsets.ISO_8859_1).replace("SampleProject", "ProjectSample").toByteArray(Charsets.ISO_8859_1)
    ))

    private fun jar(path: String, entries: Map<String, ByteArray>) {
        // Parent folders are made on demand. putNextEntry closes the previous entry, and use
        // closes the jar before anything reads it.
        val file = File(dir, path).apply { parentFile.mkdirs() }
        JarOutputStream(file.outputStream()).use { jar ->
            entries.forEach { (name, bytes) -> jar.putNextEntry(JarEntry(name)).also { jar.write(bytes) } }
        }
    }
}
