// Stand-in for Minecraft (TicketStorage): the saved chunk tickets; inert here.
package net.minecraft.world.level;

public class TicketStorage {
}
