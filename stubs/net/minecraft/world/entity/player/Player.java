// Stand-in for the game's player: a living entity with a name and an attack cooldown.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /** Ticks for a full attack cooldown (the bare hand's 4 attacks a second). */
    private static final float COOLDOWN_TICKS = 5;

    private final String name;
    private int ticksSinceAttack = 100;

    public Player(Level level, String name) {
        super(level, 0.6f, 1.8f, 1.62f);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void tick() {
        super.tick();
        ticksSinceAttack++;
    }

    /** How far the attack cooldown has recovered, 0..1. */
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0, Math.min(1, (ticksSinceAttack + partialTick) / COOLDOWN_TICKS));
    }

    /** Called after an attack: the cooldown starts again. */
    public void resetAttackStrengthTicker() {
        ticksSinceAttack = 0;
    }

    public void sendSystemMessage(Component message) {
    }
}
