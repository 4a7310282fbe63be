package com.daltador.render;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.daltador.DaltaDorMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Builds, at first use, the render type the mod's own glow effects draw through: the vanilla dragon rays
 * snippet with lightning blending, reached by reflection.
 *
 * <p>A failure here must cost the glow and nothing more, so {@link #get} returns null past it and the
 * effect draws through its usual type.
 */
final class GlowTypes {

    /**
     * Both types are built together, so a null normal means neither exists yet.
     */
    private static RenderType normal;
    private static RenderType throughWalls;
    private static boolean failed;

    private GlowTypes() {}

    /**
     * The type an own effect draws through, or null when it could not be built.
     */
    static RenderType get(boolean ignoreWalls) {
        // After one failure, building is never tried again for the rest of the run.
        if (failed) {
            return null;
        }

        try {
            if (normal == null) {
                normal = build("glow", false);
                throughWalls = build("glow_through_walls", true);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            DaltaDorMod.LOGGER.warn(
                "[DaltaDor] own glow type unavailable, using the plain one: {}", String.valueOf(e));
            return null;
        }

        return ignoreWalls ? throughWalls : normal;
    }

    private static RenderType build(String location, boolean ignoreWalls) throws ReflectiveOperationException {
        // Private field. If it is renamed or removed, NoSuchFieldException reaches get and marks
        // the glow failed.
        Field f = RenderPipelines.class.getDeclaredField("DRAGON_RAYS_SNIPPET");
        f.setAccessible(true);
        RenderPipeline.Snippet snippet = (RenderPipeline.Snippet) f.get(null);

        RenderPipeline pipeline = RenderPipeline.builder(snippet)
            .withLocation(Identifier.fromNamespaceAndPath("daltador", "pipeline/" + location))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            // no depth writes; the through-walls variant skips the depth test entirely
            .withDepthStencilState(new DepthStencilState(
                ignoreWalls ? CompareOp.ALWAYS_PASS : CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

        // Done before the render type is made. A failure here is only logged and does not mark the
        // glow failed.
        tellIris(RenderPipelines.DRAGON_RAYS, pipeline);

        RenderSetup setup = RenderSetup.builder(pipeline)
            .setOitPipelines(RenderPipelines.OIT_DRAGON_RAYS)
            .createRenderSetup();

        // the factory is not public
        return create("daltador_" + location, setup);
    }

    /**
     * Tells Iris, when it is installed, to treat the new pipeline like the vanilla one it was built from.
     */
    private static void tellIris(Object from, Object to) {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines");
            for (Method method : iris.getMethods()) {
                // The first public two-argument copyPipeline is used without checking its
                // parameter types. A mismatch throws and is logged.
                if (method.getName().equals("copyPipeline") && method.getParameterCount() == 2) {
                    method.invoke(null, from, to);
                    return;
                }
            }
        } catch (ClassNotFoundException ignored) {
            // Iris is not installed
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            DaltaDorMod.LOGGER.warn("[DaltaDor] could not hand the glow to Iris: {}", String.valueOf(e));
        }
    }

    private static RenderType create(String name, RenderSetup setup) throws ReflectiveOperationException {
        // An exception thrown inside arrives as InvocationTargetException, which get catches.
        Method m = RenderType.class.getDeclaredMethod("create", String.class, RenderSetup.class);
        m.setAccessible(true);
        return (RenderType) m.invoke(null, name, setup);
    }
}
