// Stand-in for Minecraft (ticket): a request keeping chunks loaded at a ticket level.
package net.minecraft.server.level;

public record Ticket(TicketType type, int ticketLevel) {
	/** Tickets are the same when of the same type (not an equal one) and level. */
	@Override
	public boolean equals(final Object other) {
		return other instanceof Ticket ticket && ticket.type == this.type && ticket.ticketLevel == this.ticketLevel;
	}

	@Override
	public int hashCode() {
		return 31 * System.identityHashCode(this.type) + this.ticketLevel;
	}
}
