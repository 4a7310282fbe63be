// Stand-in for the Do a Barrel Roll mod: the camera roll, in degrees, that the host or a test sets.
package nl.enjarai.doabarrelroll;

public final class CameraRoll {
    private static volatile float roll;

    private CameraRoll() {}

    /** Host side: the camera's roll while flying, in degrees. */
    public static void set(float degrees) {
        roll = degrees;
    }

    /** The roll the mod adds to the game's camera. */
    public static float get() {
        return roll;
    }
}
