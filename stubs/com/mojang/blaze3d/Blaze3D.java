// Stand-in for the game's platform helpers: a link is printed instead of opened in a browser.
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        System.out.println("Opening " + uri);
    }
}
