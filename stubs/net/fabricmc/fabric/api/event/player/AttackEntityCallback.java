// Stand-in for Fabric API's attack callback: the host calls it when the player attacks an entity.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

@FunctionalInterface
public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = new Event<>();

    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult);

    /** Host side: asks each listener in turn; the first answer other than PASS wins. */
    static InteractionResult fire(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hit) {
        for (AttackEntityCallback listener : EVENT.listeners()) {
            InteractionResult result = listener.interact(player, level, hand, entity, hit);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    }
}
