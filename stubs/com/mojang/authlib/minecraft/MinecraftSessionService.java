// Stand-in for authlib's session service: a sign-in stand-in that accepts every join.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;

public class MinecraftSessionService {
    /** Tells the session service this player joins {@code serverId}; the stand-in accepts and returns. */
    public void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException {
    }
}
