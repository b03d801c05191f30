// Stand-in for Minecraft (command build context): the registries commands are built against; MC³'s commands read none.
package net.minecraft.commands;

public interface CommandBuildContext {
}
