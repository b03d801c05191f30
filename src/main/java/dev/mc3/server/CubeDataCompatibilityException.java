/*
 * An IllegalStateException subtype that carries only a message.
 */
package dev.mc3.server;

final class CubeDataCompatibilityException extends IllegalStateException {
    CubeDataCompatibilityException(String message) {
        super(message);
    }
}
