// Stand-in for the Iris shaders mod's main class: holds the shader pack the host or a test applies.
package net.irisshaders.iris;

public final class Iris {
    private static volatile String packName;

    private Iris() {}

    /** Host side: applies a shader pack by its name, or turns shaders off with null. */
    public static void setShaderPack(String name) {
        packName = name;
    }

    /** The applied pack's name, or null while shaders are off. */
    public static String getCurrentPackName() {
        return packName;
    }
}
