package dev.mc3.lighting;

/**
 * Reports whether a light engine stores its nodes in the cubic packed form.
 */
public interface CubicLightNodeAccess {
    boolean mc3$cubicLightNodes();
}
