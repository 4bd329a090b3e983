// Plain stand-in for what Fabric's mixin transformer does to the project's @Inject(at = @At("HEAD")) mixins
// (the real loader cannot be had here); not Fabric's or Mixin's code. The stand-in classes call
// run(...) at the head of each target method; it calls the matching handlers of the mixin classes
// that the mods' mixin configs list for that target.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MixinHeads {
    private static final Map<Boolean, List<Class<?>>> mixins = new HashMap<>();
    /** Whether the client-side mixins are applied (set by the client launcher). */
    public static volatile boolean client;

    /** Calls each HEAD handler for target.method with args and a CallbackInfo; true when one cancelled. */
    public static boolean run(Class<?> target, String method, Object... args) {
        boolean cancelled = false;
        for (Class<?> mixin : mixins()) {
            // The annotations are read from the class file with ASM.
            ClassNode node = new ClassNode();
            try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read mixin " + mixin.getName(), e);
            }
            if (!((List<?>) value(node.invisibleAnnotations, Mixin.class, "value", List.of())).contains(Type.getType(target))) continue;
            for (MethodNode mn : node.methods) {
                // @Inject is kept at run time, @Mixin in the class file only.
                List<AnnotationNode> annotations = mn.visibleAnnotations;
                List<?> methods = (List<?>) value(annotations, Inject.class, "method", null);
                if (methods == null || !methods.contains(method)) continue;
                CallbackInfo ci = new CallbackInfo(method, (Boolean) value(annotations, Inject.class, "cancellable", false));
                Object[] full = Arrays.copyOf(args, args.length + 1);
                full[args.length] = ci;
                try {
                    Method m = Arrays.stream(mixin.getDeclaredMethods())
                            .filter(x -> x.getName().equals(mn.name) && Type.getMethodDescriptor(x).equals(mn.desc)).findFirst().orElseThrow();
                    Constructor<?> c = mixin.getDeclaredConstructor();
                    c.setAccessible(true);
                    m.setAccessible(true);
                    m.invoke(c.newInstance(), full);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Mixin " + mixin.getName() + "." + mn.name + " failed", e);
                }
                cancelled |= ci.isCancelled();
            }
        }
        return cancelled;
    }

    /** The value of key in the annotation of that type among annotations, or fallback. */
    private static Object value(List<AnnotationNode> annotations, Class<?> type, String key, Object fallback) {
        if (annotations == null) return fallback;
        for (AnnotationNode a : annotations)
            if (a.desc.equals(Type.getDescriptor(type)) && a.values != null)
                for (int i = 0; i < a.values.size(); i += 2)
                    if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        return fallback;
    }

    /** The mixin classes of the current side, read once per side. */
    private static synchronized List<Class<?>> mixins() {
        boolean onClient = client;
        if (mixins.containsKey(onClient)) return mixins.get(onClient);
        List<Class<?>> out = new ArrayList<>();
        try {
            ClassLoader cl = MixinHeads.class.getClassLoader();
            Enumeration<URL> mods = cl.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod = read(mods.nextElement());
                if (!mod.has("mixins")) continue;
                for (JsonElement name : mod.getAsJsonArray("mixins")) {
                    JsonObject config = read(cl.getResource(name.getAsString()));
                    String pkg = config.get("package").getAsString();
                    List<String> sides = onClient ? List.of("mixins", "client") : List.of("mixins", "server");
                    for (String side : sides)
                        if (config.has(side))
                            for (JsonElement cls : config.getAsJsonArray(side)) out.add(Class.forName(pkg + "." + cls.getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mixin configs: " + e, e);
        }
        mixins.put(onClient, out);
        return out;
    }

    private static JsonObject read(URL url) throws java.io.IOException {
        try (var r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
