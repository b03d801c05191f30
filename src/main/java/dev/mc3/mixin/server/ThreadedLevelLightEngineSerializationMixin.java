/*
 * Gives each threaded light engine one ReentrantLock, taken at the head of three methods and
 * released at their return. Those methods are runUpdate, the addTask lambda and tryScheduleUpdate.
 * As a result, only one thread at a time runs any of them on a given engine.
 */
package dev.mc3.mixin.server;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.server.level.ThreadedLevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineSerializationMixin {
    /**
     * One lock per engine instance, so separate engines do not block each other.
     */
    @Unique private final ReentrantLock mc3$mailboxLock = new ReentrantLock();

    /**
     * The lock is reentrant, so a thread that already holds it can enter another guarded method
     * without deadlocking. Each HEAD lock needs its matching RETURN unlock.
     */
    @Inject(method = "runUpdate", at = @At("HEAD"))
    private void mc3$lockRunUpdate(CallbackInfo ci) {
        mc3$mailboxLock.lock();
    }

    @Inject(method = "runUpdate", at = @At("RETURN"))
    private void mc3$unlockRunUpdate(CallbackInfo ci) {
        mc3$mailboxLock.unlock();
    }

    /**
     * The target is the name of the lambda body inside addTask, so this injection depends on that
     * generated name.
     */
    @Inject(method = "lambda$addTask$0", at = @At("HEAD"))
    private void mc3$lockAddTask(CallbackInfo ci) {
        mc3$mailboxLock.lock();
    }

    @Inject(method = "lambda$addTask$0", at = @At("RETURN"))
    private void mc3$unlockAddTask(CallbackInfo ci) {
        mc3$mailboxLock.unlock();
    }

    @Inject(method = "tryScheduleUpdate", at = @At("HEAD"))
    private void mc3$lockTryScheduleUpdate(CallbackInfo ci) {
        mc3$mailboxLock.lock();
    }

    @Inject(method = "tryScheduleUpdate", at = @At("RETURN"))
    private void mc3$unlockTryScheduleUpdate(CallbackInfo ci) {
        mc3$mailboxLock.unlock();
    }
}
