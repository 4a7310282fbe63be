// Stand-in for the game's level: the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class Level {
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> entities() {
        return entities;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }
}
