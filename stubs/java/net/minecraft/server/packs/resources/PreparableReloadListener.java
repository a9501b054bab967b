// Stand-in for Minecraft's PreparableReloadListener: run on the new resources after each resource reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /**
     * This runs synchronously here, while Minecraft's reload returns a CompletableFuture.
     */
    void reload(ResourceManager manager);
}
