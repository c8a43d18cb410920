// Stand-in Paper server: a plain host in place of Paper, which no registry here serves. Started in a folder, it loads
// and enables each jar in ./plugins, runs scheduled tasks (one main thread at 20 ticks a second, async tasks off it)
// and reads console lines: a command, with or without a leading /, run as a console sender that has every permission
// (a line that ends in a tab prints the command's completions instead), or stop.
package standin

import java.io.File
import java.net.URLClassLoader
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.function.Consumer
import java.util.jar.JarFile
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask
import org.yaml.snakeyaml.Yaml

class StandInServer(private val folder: File, private val console: (String) -> Unit = ::println) :
    Server, PluginManager, BukkitScheduler {

    override val pluginManager get() = this
    override val scheduler get() = this

    /** The enabled plugins. */
    val plugins = CopyOnWriteArrayList<JavaPlugin>()

    private val mainThread = Executors.newSingleThreadScheduledExecutor { Thread(it, "Server thread") }
    private val asyncThreads = Executors.newScheduledThreadPool(2)
    private val consoleSender = object : CommandSender {
        override fun hasPermission(name: String) = true
        override fun sendMessage(message: Component) = console(PlainTextComponentSerializer.plainText().serialize(message))
    }

    fun start() = onMain {
        File(folder, "plugins").listFiles { file -> file.name.endsWith(".jar") }?.sorted()?.forEach { jar ->
            runCatching { enablePlugin(loadPlugin(jar)) }.onFailure { console("Could not load ${jar.name}: ${it.message}") }
        }
    }

    /** Disables the plugins and ends the server's threads. */
    fun stop() {
        onMain { plugins.reversed().forEach(::disablePlugin) }
        mainThread.shutdownNow()
        asyncThreads.shutdownNow()
    }

    /** Runs a console line on the main thread, as the sender. */
    fun dispatch(line: String, sender: CommandSender = consoleSender) = onMain {
        val words = line.removePrefix("/").removeSuffix("\t").split(" ")
        val command = plugins.firstNotNullOfOrNull { it.getCommand(words[0]) }
        val args = words.drop(1).toTypedArray()
        when {
            command == null -> console("Unknown command: ${words[0]}")
            line.endsWith("\t") -> sender.sendMessage(Component.text(command.tabComplete(sender, words[0], args).joinToString(" ")))
            else -> command.execute(sender, words[0], args)
        }
    }

    override fun loadPlugin(file: File): Plugin {
        val yaml = pluginYaml(file) ?: throw IllegalArgumentException("Invalid plugin.yml: ${file.name} does not contain plugin.yml")
        val description = PluginDescriptionFile(yaml)
        val loader = URLClassLoader(arrayOf(file.toURI().toURL()), javaClass.classLoader)
        val plugin = loader.loadClass(description.main).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(this, description, file, console)
        return plugin
    }

    override fun enablePlugin(plugin: Plugin) {
        plugin as JavaPlugin
        console("Enabling ${plugin.name} v${plugin.description.version}")
        plugins += plugin
        // If onEnable throws, the plugin stays in plugins here; Paper logs the error and disables
        // it.
        plugin.onEnable()
    }

    override fun disablePlugin(plugin: Plugin) {
        // Leaves the plugin's scheduled tasks running, unlike Paper, which cancels them on
        // disable.
        if (!plugins.remove(plugin)) return
        console("Disabling ${plugin.name}")
        (plugin as JavaPlugin).onDisable()
    }

    override fun runTask(plugin: Plugin, task: Consumer<in BukkitTask>) {
        mainThread.execute(guarded { task.accept(object : BukkitTask {}) })
    }

    override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask {
        mainThread.schedule(guarded(task::run), delay * 50, MILLISECONDS)
        return object : BukkitTask {}
    }

    override fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask {
        // A period of 0 throws here; Paper runs such a timer every tick.
        asyncThreads.scheduleAtFixedRate(guarded(task::run), delay * 50, period * 50, MILLISECONDS)
        return object : BukkitTask {}
    }

    /** A task whose failure is printed, as the server prints a plugin's, instead of lost. */
    private fun guarded(task: () -> Unit) = Runnable {
        try {
            task()
        } catch (e: Exception) {
            console("Task threw $e")
        }
    }

    private fun onMain(task: () -> Unit) {
        mainThread.submit(guarded(task)).get()
    }
}

/** The jar's plugin.yml, or null where it has none. */
fun pluginYaml(jar: File) = JarFile(jar).use { it.getEntry("plugin.yml")?.let { entry -> Yaml().load<Map<String, Any?>>(it.getInputStream(entry)) } }

fun main() {
    val server = StandInServer(File("."))
    server.start()
    println("Done! Type koda for Koda Bridge's commands, stop to stop.")
    for (line in generateSequence(::readLine)) {
        if (line.trim() == "stop") break
        if (line.isNotBlank()) server.dispatch(line)
    }
    server.stop()
    System.exit(0)
}
