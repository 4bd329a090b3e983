// Plain stand-in for LWJGL's GLFW bindings; not LWJGL's code. The real functions act on the native game
// window, which only the real game creates; these act on the stand-in client's window and keyboard.
package org.lwjgl.glfw;

import net.minecraft.class_310;

/** The key, mouse and modifier codes the mod uses (GLFW's published values), and two functions. */
public final class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_MOD_SHIFT = 1, GLFW_MOD_CONTROL = 2;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_KEY_A = 65, GLFW_KEY_C = 67, GLFW_KEY_V = 86, GLFW_KEY_X = 88;
    public static final int GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257, GLFW_KEY_TAB = 258, GLFW_KEY_BACKSPACE = 259,
            GLFW_KEY_DELETE = 261, GLFW_KEY_RIGHT = 262, GLFW_KEY_LEFT = 263, GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265,
            GLFW_KEY_PAGE_UP = 266, GLFW_KEY_PAGE_DOWN = 267, GLFW_KEY_HOME = 268, GLFW_KEY_END = 269;
    public static final int GLFW_KEY_F4 = 293, GLFW_KEY_F6 = 295, GLFW_KEY_F7 = 296, GLFW_KEY_F8 = 297,
            GLFW_KEY_F9 = 298, GLFW_KEY_F10 = 299;
    public static final int GLFW_KEY_KP_ENTER = 335, GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_SPACE = 32, GLFW_KEY_S = 83, GLFW_KEY_Y = 89, GLFW_KEY_Z = 90, GLFW_KEY_F5 = 294,
            GLFW_KEY_RIGHT_ALT = 346;

    /** GLFW_PRESS while the key is held on the client's window. */
    public static int glfwGetKey(long window, int key) {
        class_310 mc = class_310.method_1551();
        return mc.method_22683().method_4490() == window && mc.field_1774.isDown(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static void glfwSetClipboardString(long window, CharSequence string) {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683().method_4490() == window) mc.field_1774.method_1455(string.toString());
    }
}
