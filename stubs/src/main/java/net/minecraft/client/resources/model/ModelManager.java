// Stand-in for Minecraft's ModelManager (host class): a plain holder; the mod only passes it on.
package net.minecraft.client.resources.model;

public class ModelManager {
    public ModelManager() {}
}
