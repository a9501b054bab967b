// Stand-in for Minecraft's client: its pack repository, resource manager, models, textures and resource reload.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.InventoryMenu;

public class Minecraft {
    private static Minecraft instance;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final PackRepository resourcePackRepository;
    private final ModelManager modelManager = new ModelManager();
    private final TextureManager textureManager = new TextureManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private ResourceManager resourceManager;

    public Minecraft(Path gameDirectory) {
        this.resourcePackRepository = new PackRepository(gameDirectory.resolve("resourcepacks"));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        // Null here until reloadResourcePacks first runs, unlike Minecraft, which creates its
        // resource manager in its constructor.
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public List<PreparableReloadListener> getReloadListeners() {
        return reloadListeners;
    }

    /** Finds the packs again, bakes the atlas and models, then runs every reload listener on the new resources. */
    public void reloadResourcePacks() {
        // Runs synchronously and returns nothing here, unlike Minecraft, whose reloadResourcePacks
        // returns a CompletableFuture and reloads in the background.
        resourcePackRepository.reload();
        resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, resourcePackRepository.openAllSelected());
        modelManager.reload(resourceManager);
        textureManager.register(InventoryMenu.BLOCK_ATLAS, modelManager.getAtlas(InventoryMenu.BLOCK_ATLAS));
        reloadListeners.forEach(listener -> listener.reload(resourceManager));
    }
}
