// Stand-in for the singleplayer server: queued tasks run when the host ticks it.
package net.minecraft.client.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

public class IntegratedServer {
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: one server tick runs the queued tasks. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack("Server");
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
