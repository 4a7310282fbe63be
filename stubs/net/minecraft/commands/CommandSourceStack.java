// Stand-in for the game's command source: who runs a command.
package net.minecraft.commands;

public record CommandSourceStack(String name) {
}
