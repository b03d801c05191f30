// Stand-in for BlueMap (MCA world): a world BlueMap reads from the region files of a world folder.
package de.bluecolored.bluemap.core.world.mca;

import de.bluecolored.bluemap.core.util.Key;
import de.bluecolored.bluemap.core.world.World;

import java.nio.file.Path;

public abstract class MCAWorld implements World {
	public abstract Path getWorldFolder();

	public abstract Key getDimension();
}
