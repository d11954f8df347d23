// Stand-in for Minecraft's MobEffects (host class): the effect constants the mod checks for.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> DARKNESS = register("darkness");
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name) {
        ResourceKey<MobEffect> key = ResourceKey.create(Identifier.withDefaultNamespace("mob_effect"), Identifier.withDefaultNamespace(name));
        return Holder.of(key, new MobEffect(name));
    }
}
