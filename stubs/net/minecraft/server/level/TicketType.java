// Stand-in for Minecraft (ticket type): what a chunk ticket is for, with its timeout and flags.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
	public static final TicketType UNKNOWN = new TicketType(1L, 0);
}
