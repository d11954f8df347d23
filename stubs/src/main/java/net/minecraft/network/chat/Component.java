// Stand-in for Minecraft's Component (host interface): a piece of UI text, literal or translated.
package net.minecraft.network.chat;

public interface Component {
    /** The text as shown, with translations resolved. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return new MutableComponent("", null, new Object[0]);
    }
}
