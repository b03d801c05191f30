/*
 * Exposes the private sectionPos field of the vanilla section block update packet through a
 * generated Mixin accessor method.
 */
package dev.mc3.mixin.client;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientboundSectionBlocksUpdatePacket.class)
public interface ClientboundSectionBlocksUpdatePacketAccessor {
	@Accessor("sectionPos")
	SectionPos mc3$getSectionPos();
}
