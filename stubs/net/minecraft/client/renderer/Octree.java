// Stand-in for Minecraft (octree): the spatial index of render sections around the camera.
package net.minecraft.client.renderer;

public class Octree {
}
