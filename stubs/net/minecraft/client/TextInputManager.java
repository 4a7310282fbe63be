// Stand-in for the game's text input manager: text input (typed characters) is on while some
// text field has focus, as SDL delivers text only then.
package net.minecraft.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.lwjgl.sdl.SDLKeyboard;

public class TextInputManager {
    private final Set<Object> focused = Collections.newSetFromMap(new IdentityHashMap<>());

    public void onTextInputFocusChange(Object owner, boolean focus) {
        if (focus) focused.add(owner);
        else focused.remove(owner);
        // SDL delivers text to the window only while its text input is started.
        long window = Minecraft.getInstance().getWindow().handle();
        if (window != 0 && focused.isEmpty()) SDLKeyboard.SDL_StopTextInput(window);
        else if (window != 0) SDLKeyboard.SDL_StartTextInput(window);
    }

    public boolean isActive() {
        return !focused.isEmpty();
    }
}
