/*
 * Stores each cube as one compressed NBT file under the level's mc3/cubes directory, in nested x,
 * z and y shard directories named from the low byte of each coordinate. load reads a file, bounds
 * its size, decodes it and rejects a file whose stored position differs from the one requested.
 * save writes a temporary file, forces it, renames it atomically over the target and then forces
 * the parent directory; the first save into a directory forces the whole chain of directories up
 * to the level root. delete removes the file and prunes shard directories left empty. A
 * reference-counted lock per position serializes work on one file, and a tree-wide read/write lock
 * keeps saves apart from deletes and batch flushes.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Stores individual cubes in a sharded directory tree.
 *
 * <p>The hexadecimal x/z/y byte shards bound each directory to at most 256
 * entries per axis. Writers use a temporary file plus an atomic rename in the
 * target directory; the file data is forced before the rename, and directory
 * metadata is forced afterwards (or when the outermost batch closes).
 *
 * <p>Per-coordinate locks serialize access to a single cube file. The store
 * does not retain an in-memory cache of loaded cube contents.
 */
public final class CubeDiskStore {
  /**
   * Budget handed to NbtAccounter for decoded tag data: 32L << 20 is 33,554,432 bytes.
   */
  private static final long MAX_UNCOMPRESSED_NBT_BYTES = 32L << 20;
  /**
   * Checked against the file size before decompression starts, so an oversized file is rejected
   * without being read.
   */
  private static final long MAX_COMPRESSED_NBT_BYTES = 32L << 20;
  /**
   * Number of shard directory levels (x, z, y) below cubeRoot; pruning never climbs more than this
   * many levels.
   */
  private static final int SHARD_DEPTH = 3;

  private final Path levelRoot;
  private final Path cubeRoot;
  private final StoredCubeNbtCodec codec;
  private final SaveDurability saveDurability;
  /**
   * Entries exist only while some thread holds or waits for a position, because release removes an
   * entry once its user count reaches zero.
   */
  private final ConcurrentMap<CubePos, PositionLock> positionLocks = new ConcurrentHashMap<>();
  /**
   * Saves share the read lock; delete and endBatch take the write lock because they remove
   * directories or flush queued forces, which must not interleave with a save creating or using
   * those directories.
   */
  private final ReentrantReadWriteLock directoryTreeLock = new ReentrantReadWriteLock();
  /**
   * Absolute, normalized directories already forced along with all their ancestors, so a later
   * save only needs to force its own parent; pruned directories are removed so a recreated one
   * gets its chain forced again.
   */
  private final Set<Path> durableDirectories = ConcurrentHashMap.newKeySet();
  private final Set<Path> pendingDirectoryForces = ConcurrentHashMap.newKeySet();
  /**
   * Nesting depth of beginBatch calls; forces are deferred while it is above zero.
   */
  private final AtomicInteger durabilityBatchDepth = new AtomicInteger();

  public CubeDiskStore(final Path levelRoot) {
    this(levelRoot, new StoredCubeNbtCodec(), SaveDurability.system());
  }

  CubeDiskStore(final Path levelRoot, final StoredCubeNbtCodec codec) {
    this(levelRoot, codec, SaveDurability.system());
  }

  CubeDiskStore(
      final Path levelRoot,
      final StoredCubeNbtCodec codec,
      final SaveDurability saveDurability) {
    // Normalizing to an absolute path lets the startsWith checks here and in forceDirectoryChain
    // compare like with like.
    final Path root = Objects.requireNonNull(levelRoot, "levelRoot").toAbsolutePath().normalize();
    this.levelRoot = root;
    this.cubeRoot = root.resolve("mc3").resolve("cubes").normalize();
    this.codec = Objects.requireNonNull(codec, "codec");
    this.saveDurability = Objects.requireNonNull(saveDurability, "saveDurability");
    if (!this.cubeRoot.startsWith(root)) {
      throw new IllegalArgumentException("Cube storage root escapes the level directory");
    }
  }

  public Optional<StoredCube> load(final CubePos position) throws IOException {
    final CubePos requiredPosition = Objects.requireNonNull(position, "position");
    final PositionLock positionLock = acquire(requiredPosition);
    try {
      final Path target = pathFor(requiredPosition);
      // A missing file means the cube was never saved, which is reported as empty rather than as
      // an error.
      if (!Files.exists(target)) {
        return Optional.empty();
      }
      if (!Files.isRegularFile(target)) {
        throw new IOException("Cube path is not a regular file: " + target);
      }
      final long compressedSize = Files.size(target);
      if (compressedSize > MAX_COMPRESSED_NBT_BYTES) {
        throw new IOException("Compressed cube file exceeds " + MAX_COMPRESSED_NBT_BYTES + " bytes: " + target);
      }
      final CompoundTag tag = NbtIo.readCompressed(
          target,
          NbtAccounter.create(MAX_UNCOMPRESSED_NBT_BYTES));
      final StoredCube cube = codec.decode(tag);
      // Rejects a well-formed file that holds a different cube than its path implies.
      if (!cube.position().equals(requiredPosition)) {
        throw new IOException("Cube coordinate mismatch: requested " + requiredPosition
            + " but file contains " + cube.position());
      }
      return Optional.of(cube);
    } finally {
      release(requiredPosition, positionLock);
    }
  }

  public void save(final StoredCube cube) throws IOException {
    Objects.requireNonNull(cube, "cube");
    final CubePos position = cube.position();
    final PositionLock positionLock = acquire(position);
    directoryTreeLock.readLock().lock();
    try {
      final Path target = pathFor(position);
      final Path parent = target.getParent();

      Files.createDirectories(parent);
      // The temporary file sits in the target's own directory so the rename stays within one file
      // system; its name starts with a dot followed by the target's name and ends in .tmp.
      final Path temporary = Files.createTempFile(parent, "." + target.getFileName(), ".tmp");
      boolean moved = false;
      try {
        NbtIo.writeCompressed(codec.encode(cube), temporary);
        // Forcing the data before the rename means that after a crash the target holds either the
        // old contents or the complete new contents.
        saveDurability.forceTemporaryFile(temporary);
        try {
          saveDurability.moveAtomically(temporary, target);
        } catch (final AtomicMoveNotSupportedException failure) {
          throw new IOException("Cube storage requires atomic rename support for " + target, failure);
        }
        // Set only once the rename has succeeded, so the finally block deletes the temporary file
        // only while it still exists under its temporary name.
        moved = true;
        if (durabilityBatchDepth.get() > 0) {
          pendingDirectoryForces.add(parent.toAbsolutePath().normalize());
        } else if (durableDirectories.contains(parent)) {
          saveDurability.forceDirectory(parent);
        } else {
          // A directory not yet known to be durable may have just been created, so its ancestors'
          // entries must be forced too.
          forceDirectoryChain(parent);
        }
      } finally {
        if (!moved) {
          Files.deleteIfExists(temporary);
        }
      }
    } finally {
      directoryTreeLock.readLock().unlock();
      release(position, positionLock);
    }
  }

  /** Defers directory forces until the outermost batch closes. */
  public void beginBatch() {
    durabilityBatchDepth.incrementAndGet();
  }

  /** Forces the deferred directories once the outermost batch closes. */
  public void endBatch() throws IOException {
    // Clamped at zero, so an unmatched call does not go negative. Worked example: with depth 2 the
    // call drops to 1 and returns; with depth 1 it drops to 0 and flushes the queue.
    if (durabilityBatchDepth.updateAndGet(depth -> Math.max(0, depth - 1)) > 0) {
      return;
    }
    directoryTreeLock.writeLock().lock();
    try {
      // Snapshot and clear under the write lock; no save can add to the set while the write lock
      // is held.
      final List<Path> pending = new ArrayList<>(pendingDirectoryForces);
      pendingDirectoryForces.clear();
      for (final Path directory : pending) {
        forceDirectoryChain(directory);
      }
    } finally {
      directoryTreeLock.writeLock().unlock();
    }
  }

  public boolean delete(final CubePos position) throws IOException {
    final CubePos requiredPosition = Objects.requireNonNull(position, "position");
    final PositionLock positionLock = acquire(requiredPosition);
    directoryTreeLock.writeLock().lock();
    try {
      final Path target = pathFor(requiredPosition);
      if (!Files.deleteIfExists(target)) {
        return false;
      }
      final Path parent = target.getParent();
      // The parent is forced before pruning so that the file's removal persists even if pruning
      // later stops at a non-empty directory.
      forceDirectory(parent);
      pruneEmptyShards(parent);
      return true;
    } finally {
      directoryTreeLock.writeLock().unlock();
      release(requiredPosition, positionLock);
    }
  }

  /**
   * Builds the path from the eight-digit hex coordinates. Worked example: x=1, y=-1, z=2 gives
   * x01/z02/yff/c.00000001.ffffffff.00000002.nbt under cubeRoot.
   */
  public Path pathFor(final CubePos position) {
    Objects.requireNonNull(position, "position");
    final String x = hexadecimal(position.x());
    final String y = hexadecimal(position.y());
    final String z = hexadecimal(position.z());
    final Path result = cubeRoot
        .resolve("x" + x.substring(x.length() - 2))
        .resolve("z" + z.substring(z.length() - 2))
        .resolve("y" + y.substring(y.length() - 2))
        .resolve("c." + x + "." + y + "." + z + ".nbt")
        .normalize();
    if (!result.startsWith(cubeRoot)) {
      throw new IllegalStateException("Cube path escapes storage root: " + result);
    }
    return result;
  }

  /**
   * Walks upward from the file's directory, deleting each directory until it meets a non-empty
   * one, reaches cubeRoot or has climbed SHARD_DEPTH levels.
   */
  private void pruneEmptyShards(final Path first) throws IOException {
    Path current = first;
    for (int index = 0; index < SHARD_DEPTH && !current.equals(cubeRoot); index++, current = current.getParent()) {
      try {
        Files.deleteIfExists(current);
      } catch (final DirectoryNotEmptyException ignored) {
        return;
      }
      // Forgetting a removed directory means it is no longer treated as durable and gets its full
      // chain forced again if it is recreated.
      durableDirectories.remove(current);
      pendingDirectoryForces.remove(current);
    }
  }

  /**
   * Forces the given directory, then each parent, stopping after the level root or after the first
   * directory already known to be durable, which is still forced because a new child entry may
   * have been added to it. Directories are recorded only after the whole chain succeeds, so a
   * failure part-way marks none of them.
   */
  private void forceDirectoryChain(final Path first) throws IOException {
    Path current = Objects.requireNonNull(first, "first").toAbsolutePath().normalize();
    if (!current.startsWith(levelRoot)) {
      throw new IOException("Cube directory escapes the level root: " + current);
    }
    final List<Path> chain = new ArrayList<>();
    while (true) {
      saveDurability.forceDirectory(current);
      chain.add(current);
      if (current.equals(levelRoot) || durableDirectories.contains(current)) {
        break;
      }
      current = Objects.requireNonNull(current.getParent(), "Directory below level root has no parent");
    }
    durableDirectories.addAll(chain);
  }

  private PositionLock acquire(final CubePos position) {
    // Incrementing the count inside compute is atomic per key, so a concurrent release cannot
    // remove the entry between this lookup and the lock call; blocking on the lock happens outside
    // compute.
    final PositionLock positionLock = positionLocks.compute(position, (key, existing) -> {
      final PositionLock result = existing == null ? new PositionLock() : existing;
      result.users++;
      return result;
    });
    positionLock.lock.lock();
    return positionLock;
  }

  private void release(final CubePos position, final PositionLock positionLock) {
    // The identity check catches an entry replaced or removed while it was still counted as in
    // use; the entry is removed when the last user leaves.
    positionLock.lock.unlock();
    positionLocks.compute(position, (key, existing) -> {
      if (existing != positionLock) {
        throw new IllegalStateException("Cube position lock ownership changed for " + position);
      }
      positionLock.users--;
      return positionLock.users == 0 ? null : positionLock;
    });
  }

  private static void forceDirectory(final Path directory) throws IOException {
    // Opening a directory for reading and forcing it flushes its entries on platforms that allow
    // this; the ignored exceptions cover platforms that do not.
    try (final FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
      channel.force(true);
    } catch (final UnsupportedOperationException | AccessDeniedException ignored) {
      // The rename remains atomic, but this platform exposes no portable directory force API.
    }
  }

  private static String hexadecimal(final int coordinate) {
    // %08x prints the int's two's-complement bits as eight hex digits, for example -1 as ffffffff
    // and 255 as 000000ff, so the two-character suffix in pathFor is always available.
    return String.format(Locale.ROOT, "%08x", coordinate);
  }

  private static final class PositionLock {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Changed only inside positionLocks.compute, which serializes access per key.
     */
    private int users;
  }

  /** Durability operations used when saving cube files. */
  interface SaveDurability {
    /**
     * Must leave the temporary file's contents on stable storage before moveAtomically is called.
     */
    void forceTemporaryFile(Path temporary) throws IOException;
    /**
     * Must fail with AtomicMoveNotSupportedException when an atomic replace is impossible; save
     * turns that into an IOException.
     */
    void moveAtomically(Path temporary, Path target) throws IOException;
    void forceDirectory(Path directory) throws IOException;

    static SaveDurability system() {
      return SystemSaveDurability.INSTANCE;
    }
  }

  private enum SystemSaveDurability implements SaveDurability {
    INSTANCE;

    @Override
    public void forceTemporaryFile(final Path temporary) throws IOException {
      try (final FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
        channel.force(true);
      }
    }

    @Override
    public void moveAtomically(final Path temporary, final Path target) throws IOException {
      // Files.move throws AtomicMoveNotSupportedException when the file system cannot rename
      // atomically; REPLACE_EXISTING lets a save overwrite an earlier file.
      Files.move(
          temporary,
          target,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void forceDirectory(final Path directory) throws IOException {
      CubeDiskStore.forceDirectory(directory);
    }
  }
}
