// Stand-in for Paper's org.bukkit.command API (no registry here serves it): only the members that Koda Bridge calls.
package org.bukkit.command

import net.kyori.adventure.text.Component

open class Command(val name: String)

interface CommandSender {
    fun hasPermission(name: String): Boolean
    fun sendMessage(message: Component)
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>
}

/** A command that a plugin's plugin.yml declares; as on Paper, an executor that is a TabCompleter also completes. */
class PluginCommand(name: String) : Command(name) {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    /**
     * No permission check, unlike Paper, which tests the command's permission first.
     */
    fun execute(sender: CommandSender, label: String, args: Array<String>) = executor?.onCommand(sender, this, label, args)

    fun tabComplete(sender: CommandSender, alias: String, args: Array<String>) =
        (executor as? TabCompleter)?.onTabComplete(sender, this, alias, args) ?: emptyList()
}
