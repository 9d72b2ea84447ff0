package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the MascotCapsule micro3d v3 figure layout, which no registry serves: it only keeps
 * the transform Model3D hands it.
 */
public class FigureLayout {
    private AffineTrans affineTrans;

    public final void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }
}
