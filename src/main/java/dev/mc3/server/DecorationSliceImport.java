/*
 * Outcome of a decoration slice import: whether it was accepted and, if so, whether it changed
 * anything.
 */
package dev.mc3.server;

record DecorationSliceImport(boolean accepted, boolean changed) {

    /**
     * Shared rejection value, which reports no change.
     */
    static final DecorationSliceImport REJECTED = new DecorationSliceImport(false, false);

    static DecorationSliceImport accepted(boolean changed) {
        return new DecorationSliceImport(true, changed);
    }

}
