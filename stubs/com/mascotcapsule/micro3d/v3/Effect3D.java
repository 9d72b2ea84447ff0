package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the MascotCapsule micro3d v3 effect, which no registry serves: it only keeps the
 * transparency flag Model3D sets.
 */
public class Effect3D {
    private boolean transparency;

    public final void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
