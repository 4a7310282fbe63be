// Stand-in for the game's sound event registry: the interface sounds the menu plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(event("ui.button.click"));
    public static final SoundEvent UI_TOAST_IN = event("ui.toast.in");
    public static final SoundEvent UI_TOAST_OUT = event("ui.toast.out");

    private SoundEvents() {
    }

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
