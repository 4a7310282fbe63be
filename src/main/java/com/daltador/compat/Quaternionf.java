/*
 * Holds a rotation as four public float components, starting at the identity (0, 0, 0, 1). The
 * rotationX/Y/Z methods replace the value with a single-axis rotation, while rotateX/Y/Z multiply
 * the current value by one on the right; both return this so calls chain. Conversions to and from
 * the Minecraft Quaternion copy components, and transform builds a fresh one on each call.
 */
package com.daltador.compat;

import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

/**
 * Minimal mutable quaternion with a JOML-style method surface (mutators return this).
 */
public final class Quaternionf {
    public float x;
    public float y;
    public float z;
    /**
     * Zero x, y, z with w = 1 is the identity rotation.
     */
    public float w = 1f;

    public Quaternionf() {
    }

    public Quaternionf(Quaternionf other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.w = other.w;
    }

    /** Copies the components of a Minecraft quaternion. */
    public static Quaternionf of(Quaternion q) {
        Quaternionf out = new Quaternionf();
        out.x = q.m_80140_();
        out.y = q.m_80150_();
        out.z = q.m_80153_();
        out.w = q.m_80156_();
        return out;
    }

    public Quaternionf rotationX(float angle) {
        // Angles are radians and halved: rotationX(Math.PI) stores x = sin(π/2) = 1 and w =
        // cos(π/2) ≈ 0.
        return set((float) Math.sin(angle * 0.5), 0f, 0f, (float) Math.cos(angle * 0.5));
    }

    public Quaternionf rotationY(float angle) {
        return set(0f, (float) Math.sin(angle * 0.5), 0f, (float) Math.cos(angle * 0.5));
    }

    public Quaternionf rotationZ(float angle) {
        return set(0f, 0f, (float) Math.sin(angle * 0.5), (float) Math.cos(angle * 0.5));
    }

    public Quaternionf rotateX(float angle) {
        return multiply((float) Math.sin(angle * 0.5), 0f, 0f, (float) Math.cos(angle * 0.5));
    }

    public Quaternionf rotateY(float angle) {
        return multiply(0f, (float) Math.sin(angle * 0.5), 0f, (float) Math.cos(angle * 0.5));
    }

    public Quaternionf rotateZ(float angle) {
        return multiply(0f, 0f, (float) Math.sin(angle * 0.5), (float) Math.cos(angle * 0.5));
    }

    /** Rotates the vector in place by this quaternion and returns it. */
    public Vector3f transform(Vector3f v) {
        v.m_122251_(toMojang());
        return v;
    }

    public Quaternion toMojang() {
        return new Quaternion(x, y, z, w);
    }

    private Quaternionf set(float qx, float qy, float qz, float qw) {
        this.x = qx;
        this.y = qy;
        this.z = qz;
        this.w = qw;
        return this;
    }

    /**
     * Hamilton product this × q with this on the left, so rotateX(a) after rotationY(b) yields
     * Y(b)·X(a); the result is not renormalized.
     */
    private Quaternionf multiply(float qx, float qy, float qz, float qw) {
        float nx = this.w * qx + this.x * qw + this.y * qz - this.z * qy;
        float ny = this.w * qy - this.x * qz + this.y * qw + this.z * qx;
        float nz = this.w * qz + this.x * qy - this.y * qx + this.z * qw;
        float nw = this.w * qw - this.x * qx - this.y * qy - this.z * qz;
        return set(nx, ny, nz, nw);
    }
}
