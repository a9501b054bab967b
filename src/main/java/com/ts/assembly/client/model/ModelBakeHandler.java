/*
 * Wraps block models in RuleTileBakedModel when the client modifies its baking result. The handler
 * first calls the debug reset and EarlyTagResolver.init, then rebuilds the client config cache
 * from the current resource manager. Next it gathers every sprite it can reach from the baked
 * models into a map keyed by sprite name. It then replaces each block-state model with a
 * RuleTileBakedModel, which wraps the fallback model from FallbackModelHelper when that helper
 * returns one and the original model otherwise.
 */
package com.ts.assembly.client.model;

import com.ts.assembly.TsAssemblyMod;
import com.ts.assembly.client.config.TsAssemblyClientConfig;
import com.ts.assembly.client.util.EarlyTagResolver;
import com.ts.assembly.client.util.FallbackModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "tsassembly", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ModelBakeHandler {

    @SubscribeEvent
    public static void onModelBake(ModelEvent.ModifyBakingResult event) {
        FallbackModelHelper.resetDebugFlag();
        // A failure in tag resolution is logged and baking goes on, so models are still wrapped.
        try {
            EarlyTagResolver.init();
        } catch (Exception e) {
            TsAssemblyMod.LOGGER.error("[TsAssembly] Failed to early resolve tags:", e);
        }

        // Bake the config cache against the current resources
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            ResourceManager rm = mc.getResourceManager();
            if (rm != null) {
                TsAssemblyClientConfig.bakeCache(rm);
            }
        }

        Map<ModelResourceLocation, BakedModel> models = event.getModels();

        // Collect every sprite used by the baked models, keyed by sprite name
        Map<ResourceLocation, TextureAtlasSprite> spriteMap = new HashMap<>();
        // A fixed seed makes random quad selection the same on every bake.
        RandomSource rand = RandomSource.create(42);
        for (BakedModel bm : models.values()) {
            if (bm == null)
                continue;
            // A model that throws while being queried is skipped and does not stop the collection.
            try {
                TextureAtlasSprite particle = bm.getParticleIcon(ModelData.EMPTY);
                if (particle != null)
                    spriteMap.put(particle.contents().name(), particle);

                for (Direction d : Direction.values()) {
                    // Culled quads for each side plus the unculled (null side) quads below cover
                    // all faces; a later sprite with the same name replaces the earlier one.
                    for (BakedQuad q : bm.getQuads(null, d, rand, ModelData.EMPTY, null)) {
                        if (q.getSprite() != null)
                            spriteMap.put(q.getSprite().contents().name(), q.getSprite());
                    }
                }
                for (BakedQuad q : bm.getQuads(null, null, rand, ModelData.EMPTY, null)) {
                    if (q.getSprite() != null)
                        spriteMap.put(q.getSprite().contents().name(), q.getSprite());
                }
            } catch (Exception ignored) {
            }
        }

        // Iterates over a copy of the keys because the loop writes back into the same map.
        for (ModelResourceLocation key : new ArrayList<>(models.keySet())) {
            // Item and inventory models stay as they are; only block-state models are wrapped.
            if ("inventory".equals(key.variant()) ||
                    key.id().getPath().startsWith("item/")) {
                continue;
            }
            BakedModel originalModel = models.get(key);
            // Skipping a model that is already a RuleTileBakedModel stops it being wrapped twice.
            if (originalModel != null && !(originalModel instanceof RuleTileBakedModel)) {
                BakedModel fallbackModel = FallbackModelHelper.getFallbackBakedModel(key, spriteMap);
                BakedModel modelToWrap = fallbackModel != null ? fallbackModel : originalModel;
                models.put(key, new RuleTileBakedModel(modelToWrap));
            }
        }
    }
}
