// Plain stand-in for Fabric loader's ClientModInitializer (the real loader cannot be had here); not Fabric's code.
package net.fabricmc.api;

public interface ClientModInitializer { void onInitializeClient(); }
