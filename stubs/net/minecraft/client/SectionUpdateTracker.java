// Stand-in for Minecraft (section update tracker): which render sections are ready to compile.
package net.minecraft.client;

public class SectionUpdateTracker {
}
