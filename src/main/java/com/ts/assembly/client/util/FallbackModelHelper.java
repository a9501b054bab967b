/*
 * Builds a replacement baked model for a block from the resource pack chosen by the block's
 * configured pack rule, not from normal resource priority. getFallbackBakedModel finds the rule
 * for the block's default state. It then reads the blockstate JSON, or failing that the plain
 * block model JSON, from the resource that getTargetResource selects. It bakes it with an inline
 * ModelBaker whose parent lookups go through the same selection, using textures from a
 * caller-supplied sprite map. The static loggedActivePacks flag prints the active pack list once
 * until resetDebugFlag clears it, and each failure path returns null.
 */
package com.ts.assembly.client.util;

import com.ts.assembly.TsAssemblyMod;
import com.ts.assembly.client.config.TsAssemblyClientConfig;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.BlockModelDefinition;
import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class FallbackModelHelper {

    /**
     * Set by the first bake that reaches the logging step; cleared by resetDebugFlag.
     */
    private static boolean loggedActivePacks = false;

    /**
     * Builds a BakedModel for the given ModelResourceLocation from the resource chosen by the
     * block's matched pack rule, using a custom ModelBaker that resolves parent models
     * through the same pack selection.
     */
    public static BakedModel getFallbackBakedModel(ModelResourceLocation mrl, Map<ResourceLocation, TextureAtlasSprite> spriteMap) {
        // Exceptions from the rule lookup or the raw-model step land in the outer catch, which
        // logs them with the model location and returns null.
        try {
            // Log active pack ids once
            if (!loggedActivePacks) {
                // Fetched on the first call even when debug is off, but printed only when debug
                // logging is enabled.
                Set<String> activePacks = TsAssemblyClientConfig.getAllActivePackIds();
                if (TsAssemblyClientConfig.isDebugEnabled()) {
                    TsAssemblyMod.LOGGER.info("[TsAssembly-Debug] ModelBake activePackIds: {}", activePacks);
                }
                loggedActivePacks = true;
            }

            // Get the matching rule directly from TsAssemblyClientConfig
            ResourceLocation blockId = mrl.id();
            Block block = BuiltInRegistries.BLOCK.get(blockId);
            if (block == null) return null;
            
            // Rules are matched against the default state only, so every variant of the block uses
            // the same pack choice.
            BlockState defaultState = block.defaultBlockState();
            TsAssemblyClientConfig.PackRuleResult rule = TsAssemblyClientConfig.getMatchedRule(defaultState);

            if (rule == null) return null;
            
            if (TsAssemblyClientConfig.isDebugEnabled()) {
                TsAssemblyMod.LOGGER.info("[TsAssembly-Debug] Block: {} matched Rule: [Type: {}, TargetPack: {}, Active: {}]", 
                    blockId, rule.type, rule.targetPack, rule.isPackActive);
            }

            // An EXCLUDE rule whose pack is inactive yields no fallback model.
            if (!rule.isPackActive && rule.type == TsAssemblyClientConfig.RuleType.EXCLUDE) {
                TsAssemblyMod.LOGGER.warn("[TsAssembly-Debug] Block: {} matched EXCLUDE rule for '{}' BUT pack was considered INACTIVE!", blockId, rule.targetPack);
                return null;
            }

            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            if (rm == null) return null;

            // Sprite lookup by exact location, then by path, then any sprite as a last resort
            Function<Material, TextureAtlasSprite> realSpriteGetter = mat -> {
                ResourceLocation texLoc = mat.texture();
                if (spriteMap != null && spriteMap.containsKey(texLoc)) return spriteMap.get(texLoc);
                if (spriteMap != null) {
                    // Path matching ignores the namespace, so a sprite from another namespace with
                    // the same path may be used. The last resort is whichever sprite the map's
                    // iterator yields first, and the result is null when the map is null or empty.
                    for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : spriteMap.entrySet()) {
                        if (entry.getKey().getPath().equals(texLoc.getPath())) return entry.getValue();
                    }
                    if (!spriteMap.isEmpty()) return spriteMap.values().iterator().next();
                }
                return null;
            };

            // Custom ModelBaker that loads parent models from the rule-selected pack
            Map<ResourceLocation, UnbakedModel> modelCache = new HashMap<>();

            ModelBaker baker = new ModelBaker() {
                @Override
                public UnbakedModel getModel(ResourceLocation location) {
                    // modelCache lives for this call only and also stores null for failures.
                    // containsKey, not a null check, therefore decides a hit, and a missing parent
                    // is searched once.
                    if (modelCache.containsKey(location)) return modelCache.get(location);
                    try {
                        // A model id maps to a file under models/; for example
                        // minecraft:block/cube_all becomes minecraft:models/block/cube_all.json.
                        ResourceLocation parentPath = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "models/" + location.getPath() + ".json");
                        List<Resource> parentStack = rm.getResourceStack(parentPath);
                        Resource parentRes = FallbackModelHelper.getTargetResource(parentStack, rule);
                        if (parentRes != null) {
                            try (Reader reader = new InputStreamReader(parentRes.open(), StandardCharsets.UTF_8)) {
                                BlockModel bm = BlockModel.fromStream(reader);
                                // Caching before resolveParents means a model reached again while
                                // its own parents are resolved returns this instance instead of
                                // recursing without end.
                                modelCache.put(location, bm);
                                bm.resolveParents(this::getModel); // Recursion!
                                return bm;
                            }
                        }
                    } catch (Exception ignored) {}
                    // Read and parse errors are swallowed above and cached here as a missing
                    // model.
                    modelCache.put(location, null);
                    return null;
                }

                // Top-level lookups ignore the variant and load the model by its id.
                public UnbakedModel getTopLevelModel(ModelResourceLocation location) {
                    return getModel(location.id());
                }

                @Nullable
                public BakedModel bake(ResourceLocation location, ModelState state) {
                    // Uses the sprite getter built above.
                    return bake(location, state, realSpriteGetter);
                }

                @Nullable
                public BakedModel bake(ResourceLocation location, ModelState state, Function<Material, TextureAtlasSprite> sprites) {
                    UnbakedModel unbaked = getModel(location);
                    return this.bakeUncached(unbaked, state, sprites);
                }

                @Nullable
                public BakedModel bakeUncached(UnbakedModel unbaked, ModelState state, Function<Material, TextureAtlasSprite> sprites) {
                    // A missing model bakes to null instead of throwing.
                    if (unbaked != null) {
                        return unbaked.bake(this, sprites, state);
                    }
                    return null;
                }

                public Function<Material, TextureAtlasSprite> getModelTextureGetter() {
                    return realSpriteGetter;
                }
            };

            // 1. Try Blockstate (MultiVariant or MultiPart)
            ResourceLocation bsLocation = ResourceLocation.fromNamespaceAndPath(mrl.id().getNamespace(), "blockstates/" + mrl.id().getPath() + ".json");
            List<Resource> bsStack = rm.getResourceStack(bsLocation);
            // The blockstate file is picked by the same rule as the models it references.
            Resource targetBs = getTargetResource(bsStack, rule);
            
            if (targetBs != null) {
                // Errors in this step are swallowed so the raw model step below still runs.
                try {
                    try (Reader reader = new InputStreamReader(targetBs.open(), StandardCharsets.UTF_8)) {
                        BlockModelDefinition.Context context = new BlockModelDefinition.Context();
                        // Gives the parser this block's state definition, so the parsed definition
                        // is tied to this block's properties.
                        context.setDefinition(block.getStateDefinition());
                        BlockModelDefinition def = BlockModelDefinition.fromStream(context, reader);
                        
                        // A multipart definition is baked whole, whatever mrl.variant() is. A
                        // variant definition uses the exact variant key, such as facing=north,
                        // then the empty catch-all key, and falls through to step 2 when neither
                        // exists.
                        if (def.isMultiPart()) {
                            MultiPart mp = def.getMultiPart();
                            // resolveParents links each referenced model to its parents through
                            // the baker, and the bake that follows relies on those links.
                            mp.resolveParents(baker::getModel);
                            return mp.bake(baker, realSpriteGetter, BlockModelRotation.X0_Y0);
                        } else {
                            if (def.getVariants().containsKey(mrl.variant())) {
                                MultiVariant mv = def.getVariants().get(mrl.variant());
                                mv.resolveParents(baker::getModel);
                                return mv.bake(baker, realSpriteGetter, BlockModelRotation.X0_Y0);
                            } else if (def.getVariants().containsKey("")) {
                                MultiVariant mv = def.getVariants().get("");
                                mv.resolveParents(baker::getModel);
                                return mv.bake(baker, realSpriteGetter, BlockModelRotation.X0_Y0);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // 2. Try raw Block Model
            ResourceLocation modelLocation = ResourceLocation.fromNamespaceAndPath(mrl.id().getNamespace(), "models/block/" + mrl.id().getPath() + ".json");
            // Reached when there is no blockstate resource, its parsing failed or no variant
            // matched. Unlike in step 1, errors here go to the outer catch.
            List<Resource> stack = rm.getResourceStack(modelLocation);
            Resource targetResource = getTargetResource(stack, rule);
            
            if (targetResource != null) {
                try (Reader reader = new InputStreamReader(targetResource.open(), StandardCharsets.UTF_8)) {
                    BlockModel unbaked = BlockModel.fromStream(reader);
                    unbaked.resolveParents(baker::getModel);
                    return unbaked.bake(baker, realSpriteGetter, BlockModelRotation.X0_Y0);
                }
            }
            
            return null;
        } catch (Exception e) {
            TsAssemblyMod.LOGGER.warn("[TsAssembly] Failed to parse model rules for {}: {}", mrl, e.getMessage());
            return null;
        }
    }

    // Lets the active pack ids be logged again on the next bake
    public static void resetDebugFlag() {
        loggedActivePacks = false;
    }

    /**
     * Chooses one resource from a stack ordered lowest priority first. Example with [vanilla, A,
     * B]: LOCK A gives A, and LOCK on an active pack absent from the stack gives vanilla. EXCLUDE
     * B gives A, EXCLUDE with every entry from B gives the first entry, and any other rule type
     * gives B.
     */
    private static Resource getTargetResource(List<Resource> stack, TsAssemblyClientConfig.PackRuleResult rule) {
        if (stack == null || stack.isEmpty()) return null;
        if (rule == null) return stack.get(stack.size() - 1); // No rule, use highest-priority resource

        if (rule.type == TsAssemblyClientConfig.RuleType.LOCK) {
            if (rule.targetPack == null || rule.targetPack.isEmpty() || !rule.isPackActive) return stack.get(0); // Target pack disabled: fall back to lowest-priority resource
            // The scan runs top-down, so if several entries belong to the target pack the highest
            // wins; isPackNameMatch decides what counts as a match.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource res = stack.get(i);
                if (TsAssemblyClientConfig.isPackNameMatch(res.sourcePackId(), rule.targetPack)) {
                    return res;
                }
            }
            return stack.get(0); // Target pack does not provide this resource
        } else if (rule.type == TsAssemblyClientConfig.RuleType.EXCLUDE) {
            // Find highest priority that is NOT the exclude pack
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource res = stack.get(i);
                if (!TsAssemblyClientConfig.isPackNameMatch(res.sourcePackId(), rule.targetPack)) {
                    return res;
                }
            }
            // Every resource comes from the excluded pack: use the lowest-priority one
            return stack.get(0);
        }

        // Rule types other than LOCK and EXCLUDE keep normal priority.
        return stack.get(stack.size() - 1);
    }
}
