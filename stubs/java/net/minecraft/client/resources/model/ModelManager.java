// Stand-in for Minecraft's ModelManager: stitches the block atlas and bakes every block state's model from the top pack's JSON.
package net.minecraft.client.resources.model;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.BlockModelDefinition;
import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ModelEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelManager.class);
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private Map<ModelResourceLocation, BakedModel> models = Map.of();

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.get(location);
    }

    /**
     * A state with no baked model gives null here, whereas Minecraft returns its missing model.
     */
    public BakedModel getModel(ModelResourceLocation location) {
        return models.get(location);
    }

    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), state.propertiesString());
    }

    /** Stitches the atlas, bakes a model for every block state, then posts ModifyBakingResult to the mods. */
    public void reload(ResourceManager manager) {
        // The whole reload runs at once on the caller's thread, whereas Minecraft's reload runs in
        // stages on background executors.
        TextureAtlas atlas = new TextureAtlas(InventoryMenu.BLOCK_ATLAS);
        atlas.stitch(manager);
        // Only the block atlas is built here; Minecraft also stitches others, such as those for
        // signs and beds.
        atlases.put(atlas.location(), atlas);
        Function<Material, TextureAtlasSprite> sprites = material -> atlas.getSprite(material.texture());
        Map<ResourceLocation, UnbakedModel> unbaked = new HashMap<>();
        ModelBaker baker = new ModelBaker() {
            @Override
            public UnbakedModel getModel(ResourceLocation location) {
                if (unbaked.containsKey(location)) return unbaked.get(location);
                unbaked.put(location, null);
                Optional<Resource> resource = manager.getResource(ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "models/" + location.getPath() + ".json"));
                if (resource.isEmpty()) return null;
                try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                    BlockModel model = BlockModel.fromStream(reader);
                    unbaked.put(location, model);
                    model.resolveParents(this::getModel);
                    return model;
                } catch (Exception e) {
                    LOGGER.error("Failed to load model {}", location, e);
                    return null;
                }
            }

            @Override
            public BakedModel bake(ResourceLocation location, ModelState state) {
                UnbakedModel model = getModel(location);
                return model == null ? null : model.bake(this, sprites, state);
            }
        };

        Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            Optional<Resource> resource = manager.getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "blockstates/" + id.getPath() + ".json"));
            if (resource.isEmpty()) continue;
            try (Reader reader = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
                BlockModelDefinition.Context context = new BlockModelDefinition.Context();
                context.setDefinition(block.getStateDefinition());
                BlockModelDefinition definition = BlockModelDefinition.fromStream(context, reader);
                for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                    UnbakedModel model = definition.isMultiPart() ? definition.getMultiPart() : definition.getVariants().entrySet().stream()
                            .filter(e -> variantMatches(e.getKey(), state)).map(Map.Entry::getValue).findFirst().orElse(null);
                    if (model == null) continue;
                    model.resolveParents(baker::getModel);
                    BakedModel bakedModel = model.bake(baker, sprites, BlockModelRotation.X0_Y0);
                    if (bakedModel != null) baked.put(stateToModelLocation(state), bakedModel);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load blockstate definition {}", id, e);
            }
        }
        ModLoader.postEvent(new ModelEvent.ModifyBakingResult(baked));
        models = baked;
    }

    /** A variant key such as "half=top,open=false" holds when the state has every value it lists; "" holds always. */
    private static boolean variantMatches(String key, BlockState state) {
        String values = "," + state.propertiesString() + ",";
        return key.isEmpty() || Arrays.stream(key.split(",")).allMatch(pair -> values.contains("," + pair + ","));
    }
}
