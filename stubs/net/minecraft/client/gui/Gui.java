// Stand-in for the game's in-game GUI: the overlay message line and whether the HUD is hidden.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();
    /** The action-bar message (such as a record's "Now playing"), read by mods. */
    private Component overlayMessageString;

    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessageString = message;
    }

    /** Whether the HUD is shown (F1 hides it). */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
