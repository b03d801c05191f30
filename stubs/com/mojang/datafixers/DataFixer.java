// Stand-in for the data fixer library (DataFixer): upgrades saved data; inert here.
package com.mojang.datafixers;

/** Upgrades saved data between versions. */
public interface DataFixer {
}
