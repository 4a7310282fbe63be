package com.daltador.gui;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

/** Browser links the mod offers. With {@code dryRun} set, the link is only recorded, not opened. */
public final class Links {
    public static final String DISCORD = "https://invite.example/community";
    public static final String SUPPORT = "https://donate.example/support";

    static boolean dryRun;
    /**
     * Recorded even when dryRun is off, so it always holds the last requested link.
     */
    static String lastOpened;

    private Links() {}

    public static void open(String url) {
        lastOpened = url;
        // URI.create throws IllegalArgumentException on a malformed address.
        if (!dryRun) Blaze3D.openUri(URI.create(url));
    }
}
