package javax.microedition.m3g;

/**
 * Stand-in for the JSR-184 (M3G) transform, which no registry serves: Model3D only creates one.
 */
public class Transform {
}
