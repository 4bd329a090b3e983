// Plain stand-in for Minecraft's RenderSystem (Minecraft cannot be had here); not Minecraft's code.
package com.mojang.blaze3d.systems;

/** The colour that textures are multiplied by when drawn (see class_332.method_25290). */
public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }
    public static float[] shaderColor() { return SHADER_COLOR.clone(); }
}
