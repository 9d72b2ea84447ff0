/*
 * Keeps a 3x4 matrix whose rotation entries are scaled by 4096 and whose last column is a plain
 * translation. mul shifts each 64-bit dot product right by 12 and adds the left matrix's
 * translation. Angles use 4096 units per turn, with sine and cosine taken from Math and rounded to
 * 4096 scale.
 */
package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the MascotCapsule micro3d v3 affine transform, which no registry serves. It holds
 * only what Model3D calls: a 3x4 matrix whose rotation part is 4096 fixed point and whose
 * translation is plain, with angles of 4096 units per turn.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public final void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    public final void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    public final void rotationX(int angle) {
        int c = cos(angle), s = sin(angle);
        setIdentity();
        m11 = c; m12 = -s;
        m21 = s; m22 = c;
    }

    /**
     * Rotation about a unit axis (length 4096).
     */
    public final void setRotation(Vector3D axis, int angle) {
        long x = axis.x, y = axis.y, z = axis.z;
        long c = cos(angle), s = sin(angle), t = 4096 - c;
        m00 = (int) ((t * x * x >> 24) + c);
        m01 = (int) ((t * x * y >> 24) - (s * z >> 12));
        m02 = (int) ((t * x * z >> 24) + (s * y >> 12));
        m10 = (int) ((t * x * y >> 24) + (s * z >> 12));
        m11 = (int) ((t * y * y >> 24) + c);
        m12 = (int) ((t * y * z >> 24) - (s * x >> 12));
        m20 = (int) ((t * x * z >> 24) - (s * y >> 12));
        m21 = (int) ((t * y * z >> 24) + (s * x >> 12));
        m22 = (int) ((t * z * z >> 24) + c);
    }

    /**
     * this = this * b.
     */
    public final void mul(AffineTrans b) {
        AffineTrans a = new AffineTrans();
        a.set(this);
        mul(a, b);
    }

    /**
     * this = a * b.
     */
    public final void mul(AffineTrans a, AffineTrans b) {
        int r00 = (int) (((long) a.m00 * b.m00 + (long) a.m01 * b.m10 + (long) a.m02 * b.m20) >> 12);
        int r01 = (int) (((long) a.m00 * b.m01 + (long) a.m01 * b.m11 + (long) a.m02 * b.m21) >> 12);
        int r02 = (int) (((long) a.m00 * b.m02 + (long) a.m01 * b.m12 + (long) a.m02 * b.m22) >> 12);
        int r03 = (int) (((long) a.m00 * b.m03 + (long) a.m01 * b.m13 + (long) a.m02 * b.m23) >> 12) + a.m03;
        int r10 = (int) (((long) a.m10 * b.m00 + (long) a.m11 * b.m10 + (long) a.m12 * b.m20) >> 12);
        int r11 = (int) (((long) a.m10 * b.m01 + (long) a.m11 * b.m11 + (long) a.m12 * b.m21) >> 12);
        int r12 = (int) (((long) a.m10 * b.m02 + (long) a.m11 * b.m12 + (long) a.m12 * b.m22) >> 12);
        int r13 = (int) (((long) a.m10 * b.m03 + (long) a.m11 * b.m13 + (long) a.m12 * b.m23) >> 12) + a.m13;
        int r20 = (int) (((long) a.m20 * b.m00 + (long) a.m21 * b.m10 + (long) a.m22 * b.m20) >> 12);
        int r21 = (int) (((long) a.m20 * b.m01 + (long) a.m21 * b.m11 + (long) a.m22 * b.m21) >> 12);
        int r22 = (int) (((long) a.m20 * b.m02 + (long) a.m21 * b.m12 + (long) a.m22 * b.m22) >> 12);
        int r23 = (int) (((long) a.m20 * b.m03 + (long) a.m21 * b.m13 + (long) a.m22 * b.m23) >> 12) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    private static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
    }

    private static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
    }
}
