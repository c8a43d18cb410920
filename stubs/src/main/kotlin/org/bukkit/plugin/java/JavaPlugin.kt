// Stand-in for Paper's JavaPlugin (no registry here serves it): the base of a plugin's main class, set up by StandInServer.
package org.bukkit.plugin.java

import java.io.File
import java.util.jar.JarFile
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile

abstract class JavaPlugin : Plugin {
    lateinit var server: Server
        private set
    lateinit var description: PluginDescriptionFile
        private set
    lateinit var dataFolder: File
        private set
    lateinit var logger: Logger
        private set
    private lateinit var file: File
    private lateinit var commands: Map<String, PluginCommand>
    private val configFile get() = File(dataFolder, "config.yml")
    /**
     * Only the file's values are read here. Bukkit's getConfig also takes the jar's config.yml as
     * defaults, so a key missing from the file falls back to them there but not in this stub.
     */
    val config by lazy { FileConfiguration().apply { if (configFile.exists()) load(configFile) } }
    override val name get() = description.name

    internal fun init(server: Server, description: PluginDescriptionFile, file: File, console: (String) -> Unit) {
        this.server = server
        this.description = description
        this.file = file
        dataFolder = File(file.parentFile, description.name)
        commands = description.commands.associateWith { PluginCommand(it) }
        logger = Logger.getAnonymousLogger().apply {
            useParentHandlers = false
            addHandler(object : Handler() {
                override fun publish(record: LogRecord) = console("[${record.level}] [${description.name}] ${record.message}")
                override fun flush() {}
                override fun close() {}
            })
        }
    }

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String) = commands[name]

    /** Writes the jar's config.yml into the data folder, unless one is there. */
    fun saveDefaultConfig() {
        if (configFile.exists()) return
        dataFolder.mkdirs()
        JarFile(file).use { jar -> jar.getInputStream(jar.getEntry("config.yml")).use { configFile.writeBytes(it.readBytes()) } }
    }

    fun saveConfig() {
        dataFolder.mkdirs()
        config.save(configFile)
    }
}
