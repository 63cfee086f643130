// Stand-in-only mixin runner: reads the mod's *.mixins.json configs and calls their @Inject handlers reflectively where a stand-in target asks (no bytecode weaving).
package org.spongepowered.asm.mixin;
import com.google.gson.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.spongepowered.asm.mixin.injection.*;
import org.spongepowered.asm.mixin.injection.callback.*;
public final class MixinHooks {
    private record Handler(Method method, Object self, boolean cancellable) {}
    private static Map<String, List<Handler>> handlers;
    private static synchronized Map<String, List<Handler>> handlers() {
        if (handlers != null) return handlers;
        handlers = new HashMap<>();
        ClassLoader cl = MixinHooks.class.getClassLoader();
        for (String config : List.of("zenrovel.mixins.json")) {
            URL url = cl.getResource(config);
            if (url == null) continue;
            try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                String pkg = json.get("package").getAsString();
                List<String> names = new ArrayList<>();
                for (String key : List.of("mixins", "server", "client"))
                    if (json.has(key)) json.getAsJsonArray(key).forEach(e -> names.add(e.getAsString()));
                for (String name : names) load(Class.forName(pkg + "." + name, true, cl));
            } catch (IOException | ReflectiveOperationException e) { throw new IllegalStateException("Mixin config " + config, e); }
        }
        return handlers;
    }
    private static void load(Class<?> mixin) throws ReflectiveOperationException {
        Mixin m = mixin.getAnnotation(Mixin.class);
        if (m == null) return;
        Object self = null;
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) continue;
            method.setAccessible(true);
            // Mixin merges handlers into the target class, so inside a handler this is the target.
            // Here each non-static handler runs instead on one separate instance of the mixin
            // class, which all its handlers share, so its fields and this-calls never reach the
            // target.
            if (!Modifier.isStatic(method.getModifiers()) && self == null) self = allocate(mixin);
            // Only the classes in value() are used, and string targets() are ignored, although
            // Mixin honours both.
            for (Class<?> target : m.value())
                for (String name : inject.method())
                    for (At at : inject.at())
                        handlers.computeIfAbsent(target.getName() + "#" + name + "@" + at.value(), k -> new ArrayList<>())
                                .add(new Handler(method, Modifier.isStatic(method.getModifiers()) ? null : self, inject.cancellable()));
        }
    }
    private static Object allocate(Class<?> mixin) throws ReflectiveOperationException {
        Class<?> c = mixin;
        if (Modifier.isAbstract(mixin.getModifiers())) c = new ClassLoader(mixin.getClassLoader()) {
            Class<?> make() {
                String n = mixin.getName() + "$Impl", in = n.replace('.', '/'), sup = mixin.getName().replace('.', '/');
                byte[] b = subclass(in, sup);
                return defineClass(n, b, 0, b.length);
            }
        }.make();
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }
    private static byte[] subclass(String name, String superName) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream o = new DataOutputStream(bytes)) {
            o.writeInt(0xCAFEBABE); o.writeShort(0); o.writeShort(52); o.writeShort(10);
            o.writeByte(1); o.writeUTF(name); o.writeByte(7); o.writeShort(1);
            o.writeByte(1); o.writeUTF(superName); o.writeByte(7); o.writeShort(3);
            o.writeByte(1); o.writeUTF("<init>"); o.writeByte(1); o.writeUTF("()V");
            o.writeByte(12); o.writeShort(5); o.writeShort(6);
            o.writeByte(10); o.writeShort(4); o.writeShort(7);
            o.writeByte(1); o.writeUTF("Code");
            o.writeShort(0x21); o.writeShort(2); o.writeShort(4); o.writeShort(0); o.writeShort(0);
            o.writeShort(1); o.writeShort(1); o.writeShort(5); o.writeShort(6); o.writeShort(1);
            o.writeShort(9); o.writeInt(17); o.writeShort(1); o.writeShort(1); o.writeInt(5);
            o.write(new byte[] { 0x2a, (byte) 0xb7, 0, 8, (byte) 0xb1 }); o.writeShort(0); o.writeShort(0);
            o.writeShort(0);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return bytes.toByteArray();
    }
    public static <R> R atReturn(Class<?> target, String method, R returnValue, Object... args) {
        List<Handler> list = handlers().get(target.getName() + "#" + method + "@RETURN");
        if (list == null) return returnValue;
        // The callback is always made cancellable, so any handler may call setReturnValue. Mixin
        // would reject that call from an injection not marked cancellable.
        CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, true, returnValue);
        for (Handler h : list) {
            Object[] a = Arrays.copyOf(args, args.length + 1);
            a[args.length] = cir;
            try { h.method().invoke(h.self(), a); }
            catch (InvocationTargetException e) { throw e.getCause() instanceof RuntimeException re ? re : new RuntimeException(e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
        return cir.getReturnValue();
    }
}
