package com.mascotcapsule.micro3d.v3;

/**
 * Stand-in for the MascotCapsule micro3d v3 texture, which no registry serves: an empty texture.
 */
public class Texture {
}
