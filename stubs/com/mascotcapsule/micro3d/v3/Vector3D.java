package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the MascotCapsule micro3d v3 vector, which no registry serves: the members Model3D
 * calls, with unit() scaling to a length of 4096.
 */
public class Vector3D {
    public int x, y, z;

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void unit() {
        double length = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (length == 0) {
            return;
        }
        x = (int) (x * 4096 / length);
        y = (int) (y * 4096 / length);
        z = (int) (z * 4096 / length);
    }
}
