// Stand-in for Minecraft (SavedDataStorage): a level's saved data files; inert here.
package net.minecraft.world.level.storage;

public class SavedDataStorage {
}
