// Stand-in for Minecraft's account library (game profile): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
