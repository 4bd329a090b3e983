// Plain stand-in for authlib's GameProfile (Minecraft's libraries cannot be had here); not Mojang's code.
package com.mojang.authlib;

/** Who sent a chat message. */
public record GameProfile(java.util.UUID id, String name) {}
