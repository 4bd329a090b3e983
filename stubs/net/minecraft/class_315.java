// Plain stand-in for Minecraft's GameOptions (class_315) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The client's options (the menu background blur alone), kept in <game dir>/options.txt as "name:value" lines. */
public class class_315 {
    private final class_7172<Integer> menuBackgroundBlurriness = new class_7172<>(5);

    public class_315() {
        try {
            if (Files.exists(file()))
                for (String line : Files.readAllLines(file()))
                    if (line.startsWith("menuBackgroundBlurriness:"))
                        menuBackgroundBlurriness.method_41748(Integer.parseInt(line.substring(25).trim()));
        } catch (IOException | NumberFormatException e) {
            System.err.println("Cannot read " + file() + ": " + e);
        }
    }

    public class_7172<Integer> method_57702() { return menuBackgroundBlurriness; }

    /** Saves the options. */
    public void method_1640() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), "menuBackgroundBlurriness:" + menuBackgroundBlurriness.method_41753() + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path file() { return FabricLoader.getInstance().getGameDir().resolve("options.txt"); }
}
