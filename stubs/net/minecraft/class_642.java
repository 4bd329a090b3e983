// Plain stand-in for Minecraft's ServerInfo (class_642) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** A server entry: the address the client was given ("host:port"). */
public class class_642 {
    public String field_3761;

    public class_642(String address) { field_3761 = address; }
}
