// Stand-in for Minecraft's TextureAtlas: every textures/block/**.png of the enabled packs placed side by side.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sprites sit in a single row at y 0, so the atlas is as wide as all of them together and as tall
 * as the tallest. Minecraft instead packs them into a grid with its stitcher and builds mipmaps.
 */
public class TextureAtlas extends AbstractTexture {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureAtlas.class);
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();
    private TextureAtlasSprite missing;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public void stitch(ResourceManager manager) {
        List<SpriteContents> contents = new ArrayList<>(List.of(MissingTextureAtlasSprite.create()));
        manager.listResources("textures/block", loc -> loc.getPath().endsWith(".png")).forEach((loc, resource) -> {
            String path = loc.getPath();
            ResourceLocation name = ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), path.substring("textures/".length(), path.length() - 4));
            try (InputStream in = resource.open()) {
                contents.add(new SpriteContents(name, NativeImage.read(in)));
            } catch (Exception e) {
                LOGGER.error("Using missing texture, unable to load {}", loc, e);
            }
        });
        int width = contents.stream().mapToInt(SpriteContents::width).sum();
        int height = contents.stream().mapToInt(SpriteContents::height).max().orElse(1);
        sprites.clear();
        int x = 0;
        for (SpriteContents sprite : contents) {
            sprites.put(sprite.name(), new TextureAtlasSprite(sprite, width, height, x, 0));
            x += sprite.width();
        }
        missing = sprites.get(MissingTextureAtlasSprite.getLocation());
    }

    /** The sprite of that name, or the missing-texture sprite. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.getOrDefault(name, missing);
    }
}
