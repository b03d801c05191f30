/*
 * Exposes a Level held by an implementing object through one accessor.
 */
package dev.mc3.lighting;

import net.minecraft.world.level.Level;

public interface DirectSkyLevelProvider {
    Level mc3$directSkyLevel();
}
