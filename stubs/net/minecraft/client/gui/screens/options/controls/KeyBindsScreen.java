// Stand-in for the game's key binds screen: lists the key mappings; closing returns to the
// screen it was opened from.
package net.minecraft.client.gui.screens.options.controls;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Key Binds"));
        this.lastScreen = lastScreen;
    }

    /**
     * Only lists mappings as text; the game's screen shows a scrollable list in which keys can be
     * rebound.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, title, 10, 60, 0xFFFFFFFF, true);
        int y = 80;
        for (KeyMapping mapping : KeyMappingHelper.mappings()) {
            graphics.text(font, mapping.getName() + ": " + mapping.getTranslatedKeyMessage().getString(), 10, y, 0xFFFFFFFF, true);
            y += 12;
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
