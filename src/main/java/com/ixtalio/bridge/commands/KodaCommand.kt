/*
 * Handles the /koda admin command: it checks the koda.admin permission, routes the first argument
 * to one handler per subcommand, and offers subcommand names for tab completion. Every handler
 * except link first requires plugin.serverKey to be set. It then sends an immediate progress line
 * and calls apiClient or projectLoader with a callback. Each callback wraps its work in
 * scheduler.runTask, so chat replies and plugin state changes run on the main server thread. Link
 * stores the returned key and user id through updateServerKey, and unlink unloads all projects and
 * clears the key, so the other subcommands only work between a successful link and unlink.
 */
package com.ixtalio.bridge.commands

import com.ixtalio.bridge.KodaBridgePlugin
import java.util.function.Consumer
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.scheduler.BukkitTask

/**
 * Main command handler for /koda commands
 *
 * Usage:
 * /koda link <api-key> - Link server with Koda API
 * /koda list - List available projects
 * /koda pull <projectId> - Pull and load a project
 * /koda reload <projectId> - Reload a project
 * /koda status - Check connection status
 * /koda unlink - Unlink server
 */
class KodaCommand(private val plugin: KodaBridgePlugin) : CommandExecutor, TabCompleter {

    /**
     * Every path returns true, so Bukkit never prints the usage text from the plugin descriptor; a
     * missing or unknown subcommand gets the help listing instead.
     */
    override fun onCommand(
        sender: CommandSender,
        command: Command,
        label: String,
        args: Array<out String>
    ): Boolean {
        // This check runs before anything else, even help, so a sender without koda.admin only
        // ever sees the denial line.
        if (!sender.hasPermission("koda.admin")) {
            sender.sendMessage(Component.text("You don't have permission to use this command.", NamedTextColor.RED))
            return true
        }

        if (args.isEmpty()) {
            sendHelp(sender)
            return true
        }

        // Matching is case-insensitive, so "/koda LIST" runs handleList; arguments past the ones a
        // handler reads are ignored.
        when (args[0].lowercase()) {
            "link" -> handleLink(sender, args)
            "list" -> handleList(sender)
            "pull" -> handlePull(sender, args)
            "reload" -> handleReload(sender, args)
            "status" -> handleStatus(sender)
            "unlink" -> handleUnlink(sender)
            else -> sendHelp(sender)
        }

        return true
    }

    private fun handleLink(sender: CommandSender, args: Array<out String>) {
        // Linking is only allowed from the unlinked state, so an existing key is never replaced
        // silently; a second link needs /koda unlink first.
        if (plugin.serverKey != null) {
            sender.sendMessage(Component.text("⚠️  Server is already linked! Use /koda unlink first.", NamedTextColor.YELLOW))
            return
        }

        if (args.size < 2) {
            sender.sendMessage(Component.text("Usage: /koda link <api-key>", NamedTextColor.RED))
            sender.sendMessage(Component.text("Get your API key from the Koda dashboard.", NamedTextColor.GRAY))
            return
        }

        // Only the second word is sent as the key, e.g. "/koda link abc def" links with "abc" and
        // drops "def".
        val apiKey = args[1]

        sender.sendMessage(Component.text("🔗 Linking server with Koda...", NamedTextColor.YELLOW))

        // The callback gets a success flag, the new server key, the user id and a message; nothing
        // is stored until the main-thread task below runs.
        plugin.apiClient.linkServer(apiKey) { success, serverKey, userId, message ->
            plugin.server.scheduler.runTask(plugin, Consumer<BukkitTask> {
                // All three conditions must hold: a success flag that arrives with a null key or
                // user id is treated as a failure, and no state is saved.
                if (success && serverKey != null && userId != null) {
                    plugin.updateServerKey(serverKey, userId)
                    sender.sendMessage(Component.text("✅ $message", NamedTextColor.GREEN))
                    sender.sendMessage(Component.text("Use /koda list to view your projects.", NamedTextColor.GRAY))
                } else {
                    sender.sendMessage(Component.text("❌ Failed to link: $message", NamedTextColor.RED))
                }
            })
        }
    }

    /**
     * Lists remote projects and marks which of them the local loader currently has loaded; each id
     * can be clicked to start a pull.
     */
    private fun handleList(sender: CommandSender) {
        if (plugin.serverKey == null) {
            sender.sendMessage(Component.text("⚠️  Server not linked. Use /koda link <token>", NamedTextColor.YELLOW))
            return
        }

        sender.sendMessage(Component.text("📦 Fetching projects...", NamedTextColor.YELLOW))

        plugin.apiClient.fetchProjects { success, projects, error ->
            plugin.server.scheduler.runTask(plugin, Consumer<BukkitTask> {
                if (success && projects != null) {
                    // The loaded set is read on the main thread when the result arrives, so
                    // "Running" reflects the local loader at that moment, not any status on the
                    // remote side.
                    val loadedProjects = plugin.projectLoader.getLoadedProjects()

                    sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
                    // The header count comes from the fetched list, so an empty result shows "(0)"
                    // followed by the no-projects line.
                    sender.sendMessage(Component.text("  Koda Projects (${projects.size})", NamedTextColor.GOLD, TextDecoration.BOLD))
                    sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))

                    if (projects.isEmpty()) {
                        sender.sendMessage(Component.text("  No projects found. Create one at dashboard.example", NamedTextColor.GRAY))
                    } else {
                        // Each project produces two chat lines: its bold name with a Running or
                        // Unloaded mark, then its id and version.
                        projects.forEach { project ->
                            val isLoaded = project.id in loadedProjects
                            val status = if (isLoaded) {
                                Component.text("✅ Running", NamedTextColor.GREEN)
                            } else {
                                Component.text("⭕ Unloaded", NamedTextColor.GRAY)
                            }

                            val line = Component.text("  • ", NamedTextColor.DARK_GRAY)
                                .append(Component.text(project.name, NamedTextColor.WHITE, TextDecoration.BOLD))
                                .append(Component.text(" - ", NamedTextColor.DARK_GRAY))
                                .append(status)

                            // Clicking the id runs "/koda pull <id>" as the clicking player, which
                            // goes through onCommand again, including the permission check.
                            // Hovering shows a hint.
                            val idLine = Component.text("    ID: ", NamedTextColor.DARK_GRAY)
                                .append(
                                    Component.text(project.id, NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                                        .hoverEvent(Component.text("Click to pull this project", NamedTextColor.GREEN))
                                        .clickEvent(ClickEvent.runCommand("/koda pull ${project.id}"))
                                )
                                .append(Component.text(" | v${project.version}", NamedTextColor.DARK_GRAY))

                            sender.sendMessage(line)
                            sender.sendMessage(idLine)
                        }
                    }

                    sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
                    sender.sendMessage(Component.text("  💡 Tip: ", NamedTextColor.YELLOW)
                        .append(Component.text("Click any project ID to deploy it instantly!", NamedTextColor.GRAY)))
                } else {
                    sender.sendMessage(Component.text("❌ Failed to fetch projects: $error", NamedTextColor.RED))
                }
            })
        }
    }

    /**
     * Pull needs a linked server and a project id. Loading is left to projectLoader.loadProject,
     * which reports only a boolean, so the sender is pointed to the console for failure details.
     */
    private fun handlePull(sender: CommandSender, args: Array<out String>) {
        if (plugin.serverKey == null) {
            sender.sendMessage(Component.text("⚠️  Server not linked. Use /koda link <token>", NamedTextColor.YELLOW))
            return
        }

        if (args.size < 2) {
            sender.sendMessage(Component.text("Usage: /koda pull <project-id>", NamedTextColor.RED))
            return
        }

        // The id is passed on exactly as typed, with no check against the fetched project list.
        val projectId = args[1]

        sender.sendMessage(Component.text("📥 Pulling project $projectId...", NamedTextColor.YELLOW))

        plugin.projectLoader.loadProject(projectId) { success ->
            plugin.server.scheduler.runTask(plugin, Consumer<BukkitTask> {
                if (success) {
                    sender.sendMessage(Component.text("✅ Project loaded and running!", NamedTextColor.GREEN))
                } else {
                    sender.sendMessage(Component.text("❌ Failed to load project. Check console for errors.", NamedTextColor.RED))
                }
            })
        }
    }

    /**
     * Has the same shape as handlePull but calls reloadProject. Its unlinked warning omits the
     * link hint the other handlers include.
     */
    private fun handleReload(sender: CommandSender, args: Array<out String>) {
        if (plugin.serverKey == null) {
            sender.sendMessage(Component.text("⚠️  Server not linked.", NamedTextColor.YELLOW))
            return
        }

        if (args.size < 2) {
            sender.sendMessage(Component.text("Usage: /koda reload <project-id>", NamedTextColor.RED))
            return
        }

        val projectId = args[1]

        sender.sendMessage(Component.text("🔄 Reloading project $projectId...", NamedTextColor.YELLOW))

        plugin.projectLoader.reloadProject(projectId) { success ->
            plugin.server.scheduler.runTask(plugin, Consumer<BukkitTask> {
                if (success) {
                    sender.sendMessage(Component.text("✅ Project reloaded!", NamedTextColor.GREEN))
                } else {
                    sender.sendMessage(Component.text("❌ Failed to reload project.", NamedTextColor.RED))
                }
            })
        }
    }

    /**
     * Asks the API to verify the stored key. On success it shows the connection state, the user id
     * and the number of locally loaded projects.
     */
    private fun handleStatus(sender: CommandSender) {
        if (plugin.serverKey == null) {
            sender.sendMessage(Component.text("⚠️  Server not linked. Use /koda link <token>", NamedTextColor.YELLOW))
            return
        }

        sender.sendMessage(Component.text("🔍 Checking connection...", NamedTextColor.YELLOW))

        plugin.apiClient.verifyServerKey { valid, message ->
            plugin.server.scheduler.runTask(plugin, Consumer<BukkitTask> {
                if (valid) {
                    // The count is taken from the local loader when the reply arrives, not from
                    // the remote project list.
                    val loadedCount = plugin.projectLoader.getLoadedProjects().size

                    sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
                    sender.sendMessage(Component.text("  Koda Bridge Status", NamedTextColor.GOLD, TextDecoration.BOLD))
                    sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
                    sender.sendMessage(Component.text("  Connection: ", NamedTextColor.GRAY).append(Component.text("✅ Connected", NamedTextColor.GREEN)))
                    // The sender already passed this check in onCommand; the user id is shown only
                    // if they still hold koda.admin when the callback runs.
                    if (sender.hasPermission("koda.admin")) {
                        sender.sendMessage(Component.text("  User ID: ${plugin.userId}", NamedTextColor.GRAY))
                    }
                    sender.sendMessage(Component.text("  Loaded Projects: $loadedCount", NamedTextColor.GRAY))
                    sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
                } else {
                    // A failed verification leaves the stored key in place, so the server still
                    // counts as linked until /koda unlink succeeds.
                    sender.sendMessage(Component.text("❌ Connection failed: $message", NamedTextColor.RED))
                    sender.sendMessage(Component.text("Your server key may be invalid. Try /koda unlink and link again.", NamedTextColor.GRAY))
                }
            })
        }
    }

    /**
     * Unlinking is first confirmed remotely, and local state is torn down only after that call
     * reports success.
     */
    private fun handleUnlink(sender: CommandSender) {
        if (plugin.serverKey == null) {
            sender.sendMessage(Component.text("⚠️  Server is not linked.", NamedTextColor.YELLOW))
            return
        }

        sender.sendMessage(Component.text("🔓 Unlinking server...", NamedTextColor.YELLOW))

        plugin.apiClient.unlinkServer { success, message ->
            plugin.server.scheduler.runTask(plugin, Consumer<BukkitTask> {
                // On failure nothing local changes: projects stay loaded and the key is kept.
                if (success) {
                    // Unload all projects
                    plugin.projectLoader.unloadAll()
                    // The key is cleared after unloading, so the loader finishes with the server
                    // still linked, and later commands see the unlinked state.
                    plugin.clearServerKey()
                    sender.sendMessage(Component.text("✅ $message", NamedTextColor.GREEN))
                    sender.sendMessage(Component.text("All Koda projects have been unloaded.", NamedTextColor.GRAY))
                } else {
                    sender.sendMessage(Component.text("❌ Failed to unlink: $message", NamedTextColor.RED))
                }
            })
        }
    }

    /**
     * Sent for a bare /koda and for any unknown subcommand; it lists the same six names the
     * dispatcher accepts.
     */
    private fun sendHelp(sender: CommandSender) {
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
        sender.sendMessage(Component.text("  Koda Bridge Commands", NamedTextColor.GOLD, TextDecoration.BOLD))
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
        sender.sendMessage(Component.text("  /koda link <api-key>", NamedTextColor.YELLOW).append(Component.text(" - Link server with API key", NamedTextColor.GRAY)))
        sender.sendMessage(Component.text("  /koda list", NamedTextColor.YELLOW).append(Component.text(" - View all projects", NamedTextColor.GRAY)))
        sender.sendMessage(Component.text("  /koda pull <id>", NamedTextColor.YELLOW).append(Component.text(" - Download and load project", NamedTextColor.GRAY)))
        sender.sendMessage(Component.text("  /koda reload <id>", NamedTextColor.YELLOW).append(Component.text(" - Reload a running project", NamedTextColor.GRAY)))
        sender.sendMessage(Component.text("  /koda status", NamedTextColor.YELLOW).append(Component.text(" - Check connection status", NamedTextColor.GRAY)))
        sender.sendMessage(Component.text("  /koda unlink", NamedTextColor.YELLOW).append(Component.text(" - Unlink server", NamedTextColor.GRAY)))
        sender.sendMessage(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", NamedTextColor.DARK_GRAY))
    }

    /**
     * Only the first argument gets suggestions, matched by prefix on the lowercased input; e.g.
     * "l" offers link and list, and "RE" offers reload.
     */
    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        alias: String,
        args: Array<out String>
    ): List<String> {
        if (args.size == 1) {
            return listOf("link", "list", "pull", "reload", "status", "unlink")
                .filter { it.startsWith(args[0].lowercase()) }
        }

        // Project ids for pull and reload are not suggested; this branch returns the same empty
        // list as the fallthrough below.
        if (args.size == 2 && (args[0].equals("pull", true) || args[0].equals("reload", true))) {
            return emptyList()
        }

        return emptyList()
    }
}
