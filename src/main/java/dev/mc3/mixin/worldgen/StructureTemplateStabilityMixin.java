/*
 * Wraps two structure template palette lookups, blocks filtered by block type and the jigsaw list,
 * so each one runs through StructureTemplatePalettes.guarded. Each wrapper passes the palette
 * instance and a supplier that performs the original lookup, and returns whatever guarded returns.
 */
package dev.mc3.mixin.worldgen;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.worldgen.StructureTemplatePalettes;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(StructureTemplate.Palette.class)
public abstract class StructureTemplateStabilityMixin {
    @WrapMethod(method = "blocks(Lnet/minecraft/world/level/block/Block;)Ljava/util/List;")
    private List<StructureTemplate.StructureBlockInfo> mc3$guardedBlocks(
        final Block block,
        final Operation<List<StructureTemplate.StructureBlockInfo>> original
    ) {
        // Inside the mixin, this is the palette being queried. The lambda captures the requested
        // block so guarded can run the original lookup later without knowing its argument.
        return StructureTemplatePalettes.guarded(this, () -> original.call(block));
    }

    @WrapMethod(method = "jigsaws()Ljava/util/List;")
    private List<StructureTemplate.JigsawBlockInfo> mc3$guardedJigsaws(
        final Operation<List<StructureTemplate.JigsawBlockInfo>> original
    ) {
        // The jigsaw lookup takes no arguments, so a method reference to the original operation
        // serves as the supplier.
        return StructureTemplatePalettes.guarded(this, original::call);
    }
}
