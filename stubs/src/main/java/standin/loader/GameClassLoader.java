// Stand-in for Fabric Loader's class loading: game, mod and stand-in client classes are defined
// here from the class path, after Sponge Mixin's transformer has applied the mixins to them.
package standin.loader;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines every class whose name starts with one of the listed prefixes itself, from the parent's
 * class-path bytes passed through the Mixin transformer once one is set; all other names go to the
 * parent.
 */
final class GameClassLoader extends ClassLoader {
    private static final String[] TRANSFORMED = {"net.minecraft.", "com.mojang.", "dev.", "standin.client."};

    private IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    GameClassLoader(ClassLoader parent) {
        super("standin-game", parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean isTransformed(String name) {
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The class file as it stands on the class path, before any transformation. */
    byte[] rawBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isTransformed(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = rawBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (transformer != null) {
            bytes = bytes == null
                    ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                    : transformer.transformClassBytes(name, name, bytes);
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
