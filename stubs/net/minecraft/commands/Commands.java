// Stand-in for the game's command dispatcher: commands are printed, not run.
package net.minecraft.commands;

public class Commands {
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        System.out.println("[SERVER] " + source.name() + " ran /" + line);
    }
}
