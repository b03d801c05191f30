/*
 * Drives CubeColumnResidency through a recording TicketSink. acquire and release keep a hold count
 * per packed column, drainPending turns pending holds into ticket adds, and setActive takes held
 * columns' tickets off and puts them back. The second test uses a predicate that answers false for
 * every column, and shows that only a bounded number of columns get tickets at once.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CubeColumnResidencyTest {
	private final List<Long> added = new ArrayList<>();
	private final List<Long> removed = new ArrayList<>();
	private final CubeColumnResidency.TicketSink sink = new CubeColumnResidency.TicketSink() {
		@Override
		public void add(long packedColumn) {
			added.add(packedColumn);
		}

		@Override
		public void remove(long packedColumn) {
			removed.add(packedColumn);
		}
	};

	@Test
	void aHeldColumnHasOneTicketWhilePlayersArePresent() {
		CubeColumnResidency residency = CubeColumnResidency.forTesting(sink, false);
		// Column 7 has two holds while the residency is inactive, so draining adds no ticket.
		residency.acquire(7L);
		residency.acquire(7L);
		residency.drainPending();
		assertEquals(List.of(), added);
		residency.setActive(true);
		residency.drainPending();
		assertEquals(List.of(7L), added);
		// The ticket is removed only when the last hold goes, and a release with no hold left
		// throws.
		residency.release(7L);
		assertEquals(List.of(), removed);
		residency.release(7L);
		assertEquals(List.of(7L), removed);
		assertThrows(IllegalStateException.class, () -> residency.release(7L));

		// Players leave: the tickets go, the holds stay and are ticketed again on return.
		residency.acquire(8L);
		residency.drainPending();
		// Deactivating removes column 8's ticket, and reactivating then draining adds it again.
		// Column 7 has no hold left, so it does not return.
		residency.setActive(false);
		residency.setActive(true);
		residency.drainPending();
		assertEquals(List.of(7L, 8L, 8L), added);
		assertEquals(List.of(7L, 8L), removed);
	}

	@Test
	void atMostSixteenColumnsWaitToBecomeFull() {
		CubeColumnResidency residency = CubeColumnResidency.forTesting(sink, column -> false);
		for (long column = 0; column < 20; column++) {
			residency.acquire(column);
		}
		// Only 16 of the 20 columns get tickets. Releasing one frees room, so the next drain
		// tickets one more.
		residency.drainPending();
		assertEquals(16, added.size());
		residency.release(0L);
		residency.drainPending();
		assertEquals(17, added.size());
	}
}
