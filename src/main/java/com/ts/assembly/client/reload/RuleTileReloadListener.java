/*
 * Reloads tile rules from JSON files in the "rule_tiles" resource folder. apply clears the face
 * occlusion cache, rebakes the client config and empties the registry. It then turns each file
 * into a RuleConfig, derives its flags and per-tile mode grid in analyzeSheet, and registers it. A
 * failing file is logged and skipped so the others still load. Once every file is registered, the
 * registry rebuilds its block index and world rendering is invalidated so existing chunks pick up
 * the new rules.
 */
package com.ts.assembly.client.reload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.blaze3d.platform.NativeImage;
import com.ts.assembly.TsAssemblyMod;
import com.ts.assembly.client.config.RuleConfig;
import com.ts.assembly.client.config.TsAssemblyClientConfig;
import com.ts.assembly.client.registry.RuleTileRegistry;
import com.ts.assembly.client.util.DynamicFaceOcclusionCache;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class RuleTileReloadListener extends SimpleJsonResourceReloadListener {

    /**
     * One Gson serves both the superclass, which reads the files, and the mapping of each
     * JsonElement to RuleConfig.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public RuleTileReloadListener() {
        super(GSON, "rule_tiles");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        // Clearing before registering means a file removed from the packs stops contributing
        // rules.
        DynamicFaceOcclusionCache.clear();
        TsAssemblyClientConfig.bakeCache(manager);
        RuleTileRegistry.clear();
        
        resources.forEach((location, json) -> {
            // Exceptions from deserialising, from analysis outside its own try, or from
            // registerRule's early sprite parse all land in the catch and skip only that file.
            try {
                RuleConfig config = GSON.fromJson(json, RuleConfig.class);
                
                // 加载自定义母纹理贴图并分析画幅像素以确定贴图模式表
                analyzeSheet(config, manager);
                
                RuleTileRegistry.registerRule(config);
            } catch (Exception e) {
                TsAssemblyMod.LOGGER.error("[TsAssembly] Failed to parse RuleTile JSON: {}", location, e);
            }
        });
        
        // Must follow every registerRule call, since the index is built from the staging list.
        RuleTileRegistry.finishReload();
        
        // 资源包重载后，强制刷新世界渲染，以便即时加载贴合规则！
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.levelRenderer != null) {
            // Forces chunk rebuilds so blocks already drawn reflect the new rules.
            mc.levelRenderer.allChanged();
        }
    }

    /**
     * 在加载期解析自定义母纹理每一个瓦片的透明度，以预警哪些格中有内容哪些是纯空白
     * 自动适配 3x3 与 6x6 的规约网格
     */
    private void analyzeSheet(RuleConfig config, ResourceManager manager) {
        // Both "PANE_EDGE" and "PANE" count as pane edges, case-insensitively; such rules skip
        // pixel analysis.
        config.isPaneEdge = "PANE_EDGE".equalsIgnoreCase(config.type) || "PANE".equalsIgnoreCase(config.type);

        // 检查原贴图 (如果有) 是否预先作为所有在地图模块中间隙的兜底素材资源存在
        config.hasOriginalTexture = false;
        if (config.original_texture != null && !config.original_texture.isEmpty()) {
            ResourceLocation origLoc = RuleTileRegistry.resolveSpriteLocation(config.original_texture);
            // Only checks that the PNG exists: "brick_edge" becomes
            // tsassembly:textures/block/brick_edge.png.
            ResourceLocation origPngPath = ResourceLocation.fromNamespaceAndPath(origLoc.getNamespace(), "textures/" + origLoc.getPath() + ".png");
            config.hasOriginalTexture = manager.getResource(origPngPath).isPresent();
        }

        config.hasMainTexture = false;
        if (config.texture != null && !config.texture.isEmpty()) {
            ResourceLocation spriteLoc = RuleTileRegistry.resolveSpriteLocation(config.texture);
            ResourceLocation pngPath = ResourceLocation.fromNamespaceAndPath(spriteLoc.getNamespace(), "textures/" + spriteLoc.getPath() + ".png");
            config.hasMainTexture = manager.getResource(pngPath).isPresent();
        }

        // 1. 优先判别 AUTO 类型，如果大图是 1:1 正方形（高度 == 宽度），自动锁定为 3×3 简易合并图模式；否则锁定为 6×6 探测模式
        if ("AUTO".equalsIgnoreCase(config.type)) {
            config.isComposite = true; // 即使没有自定义母纹理，也先按 3x3 处理
        } else {
            config.isComposite = "COMPOSITE".equalsIgnoreCase(config.type);
        }

        // 规约探测行列：3x3 模式下为 3 行 3 列，6x6 模式下为 6 行 6 列
        int cols = config.isComposite ? 3 : 6;
        int rows = config.isComposite ? 3 : 6;
        // Indexed [col][row]; the outer length is the column count.
        config.tileModes = new RuleConfig.TileMode[cols][rows];

        // 初始兜底填充：3x3 模式全部为 EMPTY禁渲染；6x6 模式预先填入兜底选项，有 original_texture 时复用原贴图
        RuleConfig.TileMode defaultMode = config.isComposite ? RuleConfig.TileMode.EMPTY :
                (config.hasOriginalTexture ? RuleConfig.TileMode.ORIGINAL_TEXTURE : RuleConfig.TileMode.FALLBACK_VANILLA);
        for (int c = 0; c < cols; c++) {
            Arrays.fill(config.tileModes[c], defaultMode);
        }

        // PaneEdge 或缺少主纹理时不需要像素分析
        if (config.isPaneEdge || !config.hasMainTexture) {
            return;
        }

        ResourceLocation spriteLoc = RuleTileRegistry.resolveSpriteLocation(config.texture);
        ResourceLocation pngPath = ResourceLocation.fromNamespaceAndPath(spriteLoc.getNamespace(), "textures/" + spriteLoc.getPath() + ".png");
        Optional<Resource> res = manager.getResource(pngPath);
        if (res.isEmpty()) {
            return;
        }

        // Try-with-resources closes both the stream and the native image.
        try (InputStream is = res.get().open();
             NativeImage img = NativeImage.read(is)) {

            int w = img.getWidth();
            int h = img.getHeight();

            // 2. 如果 type 是 AUTO，进一步识别具体是 COMPOSITE 还是普通 DECAL（如果是非正方形）
            if ("AUTO".equalsIgnoreCase(config.type)) {
                boolean isSquare = (w == h);
                // An AUTO sheet is composite only when square: a 48×48 sheet gives a 3×3 grid, a
                // 96×48 sheet a 6×6 grid.
                config.isComposite = isSquare && (w / 3 == h / 3);
                cols = config.isComposite ? 3 : 6;
                rows = config.isComposite ? 3 : 6;
                // The grid is reallocated only when its size changes; the scan below assigns every
                // cell.
                if (config.tileModes.length != cols) {
                    config.tileModes = new RuleConfig.TileMode[cols][rows];
                }
            }

            // Integer division with a floor of 1: a 96×96 sheet in 6×6 mode gives 16-pixel tiles,
            // and remainder pixels past the last full tile are never scanned.
            int tileW = Math.max(1, w / cols);
            int tileH = Math.max(1, h / rows);

            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    boolean hasPixel = false;
                    // 扫描该瓦片内部是否包含有效色彩像素（Alpha > 0）
                    for (int x = 0; x < tileW && !hasPixel; x++) {
                        for (int y = 0; y < tileH && !hasPixel; y++) {
                            int pixel = img.getPixelRGBA(col * tileW + x, row * tileH + y);
                            // Bits 24–31 of the packed pixel hold alpha, so any alpha above zero
                            // counts as content.
                            int alpha = (pixel >> 24) & 0xFF;
                            if (alpha > 0) {
                                hasPixel = true;
                            }
                        }
                    }
                    if (hasPixel) {
                        config.tileModes[col][row] = RuleConfig.TileMode.MAIN;
                    } else {
                        // 透明区域：合并图定为 EMPTY，否则复用原贴图，或者转入原生兜底处理
                        if (config.isComposite) {
                            config.tileModes[col][row] = RuleConfig.TileMode.EMPTY;
                        } else {
                            if (config.hasOriginalTexture) {
                                config.tileModes[col][row] = RuleConfig.TileMode.ORIGINAL_TEXTURE;
                            } else {
                                config.tileModes[col][row] = RuleConfig.TileMode.FALLBACK_VANILLA;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error stays inside analyzeSheet, so apply still registers the rule with whatever
            // modes were set.
            TsAssemblyMod.LOGGER.error("[TsAssembly] Failed to read and analyze decal pixels: {}", pngPath, e);
        }
    }
}
