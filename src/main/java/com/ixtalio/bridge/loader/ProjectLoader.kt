/*
 * Downloads project jars into a KodaProjects directory beside this plugin's data folder, loads and
 * enables them through the server's plugin manager, and tracks them by project id. loadProject
 * hands the download to the API client and, on success, schedules the loading step as a server
 * task. unloadProject disables the plugin and closes its class loader. Each add to or removal from
 * the tracked map is followed by saving the id list through saveLoadedProjects, and reloadProject
 * chains an unload with a delayed load.
 */
package com.ixtalio.bridge.loader

import com.ixtalio.bridge.KodaBridgePlugin

import java.io.File
import java.net.URLClassLoader

import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

class ProjectLoader(private val plugin: KodaBridgePlugin) {

    /**
     * Entries are added only after a jar has loaded and been enabled, and are removed on unload;
     * getLoadedProjects hands out a copy, so callers cannot change this map.
     */
    private val _loadedProjects = mutableMapOf<String, LoadedProject>()
    fun getLoadedProjects(): Map<String, LoadedProject> = _loadedProjects.toMap()
    private val kodaPluginsDir = File(plugin.dataFolder.parentFile, "KodaProjects")

    init {
        if (!kodaPluginsDir.exists()) {
            kodaPluginsDir.mkdirs()
        }
    }

    /**
     * Downloads and loads a project from the Koda API.
     *
     * @param projectId The project ID from the Koda API
     * @param silent If true, suppresses console output
     * @param callback Optional callback invoked with success status
     */
    fun loadProject(projectId: String, silent: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        // Only ids already in the map are rejected, and the map is filled only once loading
        // finishes, not when the download starts.
        if (_loadedProjects.containsKey(projectId)) {
            if (!silent) plugin.logger.warning("Project $projectId is already loaded!")
            callback?.invoke(false)
            return
        }

        // The jar is named after the project id, so loading the same id again writes to the same
        // file.
        val jarFile = File(kodaPluginsDir, "$projectId.jar")

        if (!silent) plugin.logger.info("📥 Downloading project $projectId...")

        plugin.apiClient.downloadProject(projectId, jarFile) { downloadSuccess, error ->
            if (downloadSuccess) {
                // Plugin loading runs as a task on the main server thread
                plugin.server.scheduler.runTask(plugin) { _: BukkitTask ->
                    try {
                        // loadPluginJar catches its own exceptions and returns null, so the
                        // failure branch below covers both a jar that yields no plugin and an
                        // error during loading.
                        val loadedPlugin = loadPluginJar(jarFile)
                        if (loadedPlugin != null) {
                            _loadedProjects[projectId] = LoadedProject(projectId, loadedPlugin, jarFile)

                            updateLoadedProjectsList()

                            if (!silent) plugin.logger.info("✅ Loaded project: ${loadedPlugin.name}")
                            callback?.invoke(true)
                        } else {
                            if (!silent) plugin.logger.severe("❌ Failed to load project $projectId")
                            callback?.invoke(false)
                        }
                    } catch (e: Exception) {
                        if (!silent) plugin.logger.severe("❌ Error loading project: ${e.message}")
                        e.printStackTrace()
                        callback?.invoke(false)
                    }
                }
            } else {
                if (!silent) plugin.logger.severe("❌ Download failed: $error")
                callback?.invoke(false)
            }
        }
    }

    /**
     * Unloads a project.
     */
    fun unloadProject(projectId: String): Boolean {
        val loaded = _loadedProjects[projectId] ?: return false

        return try {
            // The plugin is disabled before its class loader is closed, so its disable logic runs
            // while its classes can still be loaded.
            plugin.server.pluginManager.disablePlugin(loaded.plugin)
            (loaded.plugin.javaClass.classLoader as? URLClassLoader)?.close() // releases the project's jar

            // Reached only if disabling and closing did not throw; on an exception the entry stays
            // in the map and false is returned.
            _loadedProjects.remove(projectId)

            updateLoadedProjectsList()

            plugin.logger.info("🔌 Unloaded project: ${loaded.plugin.name}")
            true
        } catch (e: Exception) {
            plugin.logger.severe("Failed to unload project $projectId: ${e.message}")
            false
        }
    }

    /**
     * Reloads a project (unload + download + load).
     */
    fun reloadProject(projectId: String, callback: ((Boolean) -> Unit)? = null) {
        if (!_loadedProjects.containsKey(projectId)) {
            plugin.logger.warning("Project $projectId is not loaded, loading instead...")
            loadProject(projectId, false, callback)
            return
        }

        plugin.logger.info("🔄 Reloading project $projectId...")
        // The result of unloadProject is not checked; the delayed load below is scheduled either
        // way.
        unloadProject(projectId)

        plugin.server.scheduler.runTaskLater(plugin, Runnable {
            loadProject(projectId, false, callback)
        }, 40L) // 2 seconds delay
    }

    /**
     * Unloads all Koda-managed projects.
     */
    fun unloadAll() {
        // The ids are copied first because unloadProject removes entries from the map while the
        // loop runs.
        val projectIds = _loadedProjects.keys.toList()
        projectIds.forEach { unloadProject(it) }
        plugin.saveLoadedProjects(projectIds) // kept, so that the next start loads them again
        plugin.logger.info("Unloaded all Koda projects.")
    }

    /**
     * Loads a JAR file as a Bukkit Plugin.
     */
    private fun loadPluginJar(jarFile: File): Plugin? {
        return try {
            val pluginManager = plugin.server.pluginManager

            // Load and enable the plugin
            val loadedPlugin = pluginManager.loadPlugin(jarFile) ?: return null
            // This line is reached only when loadPlugin returned a plugin; a null from loadPlugin
            // makes the method return null without enabling anything.
            pluginManager.enablePlugin(loadedPlugin)

            loadedPlugin
        } catch (e: Exception) {
            plugin.logger.severe("Failed to load plugin from ${jarFile.name}: ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Persists the current list of loaded projects.
     */
    private fun updateLoadedProjectsList() {
        // With no projects loaded, an empty list is saved.
        val projectIds = _loadedProjects.keys.toList()
        plugin.saveLoadedProjects(projectIds)
    }
}
