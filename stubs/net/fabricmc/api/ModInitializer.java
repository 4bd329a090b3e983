// Plain stand-in for Fabric loader's ModInitializer (the real loader cannot be had here); not Fabric's code.
package net.fabricmc.api;

public interface ModInitializer { void onInitialize(); }
