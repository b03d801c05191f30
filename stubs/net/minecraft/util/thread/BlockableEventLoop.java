// Stand-in for Minecraft (BlockableEventLoop): an executor running its tasks on one thread.
package net.minecraft.util.thread;

import java.util.concurrent.Executor;

/** A thread's task queue. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
}
