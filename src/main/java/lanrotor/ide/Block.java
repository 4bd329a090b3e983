/*
 * Holds one open class or function scope on the parser's indentation stack.
 */
package lanrotor.ide;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A line whose indent is at or below indent closes this block; bodyStart is the header line plus
 * one.
 */
@Environment(EnvType.CLIENT)
record Block(int indent, String kind, String name, int bodyStart) {}
