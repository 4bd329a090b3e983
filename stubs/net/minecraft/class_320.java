// Plain stand-in for Minecraft's Session (class_320) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** Who plays on this client. */
public record class_320(String userName) {
    public String method_1676() { return userName; }
}
