// Stand-in for Minecraft (StructurePieceSerializationContext): what saving and loading structure pieces needs.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/** Resources, registries and templates for structure piece (de)serialization. */
public record StructurePieceSerializationContext(@Nullable ResourceManager resourceManager, RegistryAccess registryAccess,
		@Nullable StructureTemplateManager structureTemplateManager) {
}
