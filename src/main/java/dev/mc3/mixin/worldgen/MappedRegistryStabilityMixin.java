/*
 * Wraps each registration in a mapped registry so that
 * Mc3WorldgenStability.promoteOwnedRegistration, given the key, can replace the registration info
 * first; the key and the value reach the original register unchanged.
 */
package dev.mc3.mixin.worldgen;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.worldgen.Mc3WorldgenStability;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;

/** Registers MC3-owned entries loaded through the MC3 mod pack as stable instead of experimental. */
@Mixin(MappedRegistry.class)
public abstract class MappedRegistryStabilityMixin<T> {
    @WrapMethod(method = "register(Lnet/minecraft/resources/ResourceKey;Ljava/lang/Object;Lnet/minecraft/core/RegistrationInfo;)Lnet/minecraft/core/Holder$Reference;")
    private Holder.Reference<T> mc3$promoteOwnedRegistration(
        final ResourceKey<T> key,
        final T value,
        final RegistrationInfo registrationInfo,
        final Operation<Holder.Reference<T>> original
    ) {
        // The original runs exactly once, with the info that may have been replaced, and its
        // holder is returned as is.
        return original.call(key, value, Mc3WorldgenStability.promoteOwnedRegistration(key, registrationInfo));
    }
}
