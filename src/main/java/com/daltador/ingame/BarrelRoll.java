package com.daltador.ingame;

import com.daltador.Platform;
import com.daltador.DaltaDorMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/**
 * Do a Barrel Roll's camera roll, looked up by that mod's ID and read
 * reflectively.
 */
public final class BarrelRoll {

    private static Boolean installed;
    private static boolean broken;
    private static Field cameraField;
    private static Method getRoll;

    private BarrelRoll() {}

    public static boolean installed() {
        // Checked once and cached for the session.
        if (installed == null) installed = Platform.hasMod("do_a_barrel_roll");
        return installed;
    }

    /** Camera roll in degrees; zero when the mod is absent or the read failed. */
    public static float roll() {
        // Once broken is set, it is never cleared for the session.
        if (broken || !installed()) return 0.0F;
        try {
            Object renderer = Minecraft.getInstance().gameRenderer;
            if (cameraField == null) {
                // The camera is the first instance field typed Camera found
                // on the renderer's class or its superclasses.
                outer:
                for (Class<?> c = renderer.getClass(); c != null; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())) continue;
                        if (Camera.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            cameraField = field;
                            break outer;
                        }
                    }
                }
            }
            Object camera = cameraField == null ? null : cameraField.get(renderer);
            if (camera == null) return 0.0F;
            // The method is looked up by name on the camera's runtime class. If it is absent, a
            // NoSuchMethodException turns the feature off for the session.
            if (getRoll == null) getRoll = camera.getClass().getMethod("doABarrelRoll$getRoll");
            // A non-Float result throws ClassCastException and is caught below like any other
            // failure.
            float roll = (float) getRoll.invoke(camera);
            // NaN or infinite roll is reported as zero so it never reaches rendering math.
            return Float.isFinite(roll) ? roll : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            // Give up for good rather than retry a failing read every frame.
            broken = true;
            DaltaDorMod.LOGGER.warn("[DaltaDor] Do a Barrel Roll's camera roll"
                    + " could not be read: {}", failed.toString());
            return 0.0F;
        }
    }
}
