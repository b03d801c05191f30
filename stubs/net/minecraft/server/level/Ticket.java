// Stand-in for Minecraft (ticket): a request keeping chunks loaded at a ticket level.
package net.minecraft.server.level;

public record Ticket(TicketType type, int ticketLevel) {
}
