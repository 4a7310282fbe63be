// Stand-in for the game's camera, the object the game renderer holds (Do a Barrel Roll reads its roll from it).
package net.minecraft.client;

public class Camera {
}
