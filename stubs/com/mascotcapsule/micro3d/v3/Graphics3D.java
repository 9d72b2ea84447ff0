package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the MascotCapsule micro3d v3 renderer, which no registry serves. No 3D renderer is
 * rebuilt: drawing primitives does nothing.
 */
public class Graphics3D {
    /**
     * Draws nothing here, whereas micro3d renders the primitives.
     */
    public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                                       int command, int count, int[] vertices, int[] normals, int[] textureCoords,
                                       int[] colors) {
    }
}
