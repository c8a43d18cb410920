/*
 * Entry point of the Bukkit plugin: on enable it reads config, builds the API client and project
 * loader, and restores the saved link credentials. When a server key is present, it schedules a
 * one-time restore of the project ids saved in config. Unless that is switched off, it also starts
 * a repeating async task that checks each loaded project and reloads any that report an update.
 * The link and project-list setters write straight to config, so the next enable sees the same
 * state. Both lateinit fields exist only after onEnable has run.
 */
package com.ixtalio.bridge

import com.ixtalio.bridge.commands.KodaCommand
import com.ixtalio.bridge.loader.ProjectLoader
import com.ixtalio.bridge.network.KodaApiClient
import org.bukkit.plugin.java.JavaPlugin

/**
 * Koda Bridge - Main plugin class
 */
class KodaBridgePlugin : JavaPlugin() {

    lateinit var apiClient: KodaApiClient
        private set
    lateinit var projectLoader: ProjectLoader
        private set

    var serverKey: String? = null
        private set
    var userId: String? = null
        private set

    override fun onEnable() {
        // Load config
        saveDefaultConfig()
        
        // Initialize API client
        val apiUrl = config.getString("api-url") ?: "https://bridge-api.example"
        apiClient = KodaApiClient(apiUrl, this)
        
        // Initialize project loader
        projectLoader = ProjectLoader(this)
        
        // Load stored server key
        serverKey = config.getString("server-key")?.takeIf { it.isNotBlank() }
        userId = config.getString("user-id")?.takeIf { it.isNotBlank() }
        
        // Register commands
        getCommand("koda")?.setExecutor(KodaCommand(this))
        
        // Log status
        logger.info("╔════════════════════════════════════════╗")
        logger.info("║      Koda Bridge v${description.version}           ║")
        logger.info("║  Hot-load visual scripts from cloud   ║")
        logger.info("╚════════════════════════════════════════╝")
        
        if (serverKey != null) {
            logger.info("✅ Server linked! Use /koda list to view projects.")
            
            // Auto-load saved projects
            val loadedProjects = config.getStringList("loaded-projects")
            if (loadedProjects.isNotEmpty()) {
                // The id list was read from config before scheduling, so the delayed restore uses
                // the ids as they were at enable and runs on the main server thread.
                server.scheduler.runTaskLater(this, Runnable {
                    loadedProjects.forEach { projectId ->
                        projectLoader.loadProject(projectId, true, null)
                    }
                }, 20L) // Delay 1 second after startup
            }
            
            // Start auto-sync task
            if (config.getBoolean("auto-reload-on-update", true)) {
                startAutoSyncTask()
            }
        } else {
            logger.warning("⚠️  Server not linked. Use /koda link <token> to connect.")
        }
    }

    override fun onDisable() {
        // Unload all loaded projects
        if (config.getBoolean("unload-on-disable", true)) {
            projectLoader.unloadAll()
        }
        logger.info("Koda Bridge disabled.")
    }

    /**
     * Update server key after successful link
     */
    fun updateServerKey(key: String, userId: String) {
        this.serverKey = key
        this.userId = userId
        
        // The key and user id are kept both in memory and in config, so a later restart starts out
        // linked without relinking.
        config.set("server-key", key)
        config.set("user-id", userId)
        config.set("linked", true)
        saveConfig()
    }

    /**
     * Clear server key (unlink)
     */
    fun clearServerKey() {
        this.serverKey = null
        this.userId = null
        
        config.set("server-key", "")
        config.set("user-id", "")
        config.set("linked", false)
        // Emptying this list means the next enable restores no projects, even if some are still
        // loaded now.
        config.set("loaded-projects", emptyList<String>())
        saveConfig()
    }

    /**
     * Save loaded projects list
     */
    fun saveLoadedProjects(projectIds: List<String>) {
        config.set("loaded-projects", projectIds)
        saveConfig()
    }

    /**
     * Start background task to check for updates
     */
    private fun startAutoSyncTask() {
        // check-updates-interval is in seconds and there are 20 ticks per second, so the default
        // 300 gives 6000 ticks, used as both the first delay and the period.
        val interval = config.getLong("check-updates-interval", 300L) * 20L // Convert to ticks
        
        server.scheduler.runTaskTimerAsynchronously(this, Runnable {
            // This runs off the main thread and checks serverKey on every run, so unlinking stops
            // the checks without cancelling the timer.
            if (serverKey == null) return@Runnable
            
            // Check for updates on loaded projects
            val loadedProjects = projectLoader.getLoadedProjects()
            if (loadedProjects.isEmpty()) return@Runnable
            
            // Check each loaded project for updates
            loadedProjects.keys.forEach { projectId ->
                apiClient.checkProjectUpdate(projectId) { hasUpdate ->
                    if (hasUpdate) {
                        logger.info("🔄 Update detected for project $projectId, reloading...")
                        // Only projects the API reports as updated are reloaded, and the outcome
                        // of each reload is just logged.
                        projectLoader.reloadProject(projectId) { success ->
                            if (success) {
                                logger.info("✅ Auto-reload complete for $projectId")
                            } else {
                                logger.warning("⚠️ Auto-reload failed for $projectId")
                            }
                        }
                    }
                }
            }
        }, interval, interval)
    }
}
