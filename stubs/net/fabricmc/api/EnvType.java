// Plain stand-in for Fabric loader's EnvType (the real loader cannot be had here); not Fabric's code.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
