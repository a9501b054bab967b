/*
 * Holds the tile rules gathered during a resource reload and answers, for a block, face and quad
 * sprite, which rule applies. registerRule appends to a lock-guarded list, and rebuildTags then
 * tests each rule's target_blocks against every registered block. It publishes an immutable
 * block-to-rules map through a volatile field, so hasRulesFor and getMatchedRule read it without
 * locking. Rules are tried in registration order, and the first whose faces and sprite pattern
 * both match wins. It also resolves texture names to locations and fetches block-atlas sprites,
 * using caches that outlive reloads.
 */
package com.ts.assembly.client.registry;

import com.ts.assembly.client.config.RuleConfig;
import com.ts.assembly.client.config.TsAssemblyClientConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;

public class RuleTileRegistry {
    // 方块到规则的只读索引，重载完成后整体替换
    private static volatile Map<Block, List<RuleConfig>> BLOCK_RULES = Map.of();
    /**
     * Staging list in registration order, guarded by the class lock; the per-block lists keep this
     * order, so an earlier rule shadows a later one on the same block.
     */
    private static final List<RuleConfig> RULES = new ArrayList<>();
    /**
     * Parsed locations keyed by raw string. This map is never cleared, so entries survive reloads.
     * resolveSpriteLocation keeps its own map, as it reads a bare name as a local texture.
     */
    private static final Map<String, ResourceLocation> LOCATION_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by the raw texture name and never cleared; a bare name maps into the tsassembly
     * namespace under block/.
     */
    private static final Map<String, ResourceLocation> TEXTURE_LOCATION_CACHE = new ConcurrentHashMap<>();

    /**
     * Empties only the staging list; BLOCK_RULES keeps serving the previous rules until
     * rebuildTags publishes a new map.
     */
    public static synchronized void clear() {
        RULES.clear();
    }

    public static synchronized void registerRule(RuleConfig rule) {
        if (rule.match_sprite != null && !rule.match_sprite.isEmpty() && !rule.match_sprite.contains("*")) {
            // Parses early so a malformed exact sprite id throws here, inside the caller's
            // per-file try, rather than during rendering. Wildcard patterns are never parsed.
            LOCATION_CACHE.computeIfAbsent(rule.match_sprite, ResourceLocation::parse);
        }
        RULES.add(rule);
    }

    public static synchronized void finishReload() {
        rebuildTags();
    }

    /**
     * Costs rules × registered blocks, and each matcher sees only a block's default state; a rule
     * with null or empty target_blocks is never indexed, so it can never match.
     */
    public static synchronized void rebuildTags() {
        Map<Block, List<RuleConfig>> stagingMap = new HashMap<>();
        for (RuleConfig rule : RULES) {
            if (rule.target_blocks != null && !rule.target_blocks.isEmpty()) {
                TsAssemblyClientConfig.BlockMatcher matcher = new TsAssemblyClientConfig.BlockMatcher(rule.target_blocks);
                for (Block block : BuiltInRegistries.BLOCK) {
                    if (matcher.matches(block.defaultBlockState())) {
                        stagingMap.computeIfAbsent(block, b -> new ArrayList<>()).add(rule);
                    }
                }
            }
        }
        // Copying each list and then the map makes both levels unmodifiable before the volatile
        // write, so a reader sees either the old index or the complete new one.
        Map<Block, List<RuleConfig>> immutableCopy = new HashMap<>();
        stagingMap.forEach((block, list) -> immutableCopy.put(block, List.copyOf(list)));
        BLOCK_RULES = Map.copyOf(immutableCopy);
    }

    public static boolean hasRulesFor(Block block) {
        return BLOCK_RULES.containsKey(block);
    }

    /**
     * Returns null when the block has no rules or none fits, e.g. a rule limited to "top" with
     * side NORTH is skipped and the next rule in order is tried.
     */
    public static RuleConfig getMatchedRule(Block block, Direction side, TextureAtlasSprite quadSprite) {
        List<RuleConfig> list = BLOCK_RULES.get(block);
        if (list == null || list.isEmpty()) return null;
        for (int i = 0; i < list.size(); i++) {
            RuleConfig r = list.get(i);
            if (matchesFace(r.faces, side) && matchesSprite(r.match_sprite, quadSprite)) {
                return r;
            }
        }
        return null;
    }

    private static boolean matchesSprite(String matchSprite, TextureAtlasSprite quadSprite) {
        // A missing pattern matches every quad, including one with no sprite.
        if (matchSprite == null || matchSprite.isEmpty()) return true;
        if (quadSprite == null) return false;

        String spriteName = quadSprite.contents().name().toString();
        if (matchSprite.contains("*")) {
            String lowerName = spriteName.toLowerCase(Locale.ROOT);
            String[] tokens = Arrays.stream(matchSprite.split("\\*"))
                    .filter(s -> !s.isEmpty())
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .toArray(String[]::new);
            return TsAssemblyClientConfig.BlockMatcher.matchesSequence(lowerName, tokens);
        }

        // Exact patterns are parsed once and compared as locations, so case and namespace must
        // match exactly.
        ResourceLocation targetLoc = LOCATION_CACHE.computeIfAbsent(matchSprite, ResourceLocation::parse);
        return quadSprite.contents().name().equals(targetLoc);
    }

    private static boolean matchesFace(List<String> faces, Direction side) {
        // Null, empty or "all" accepts every side.
        if (faces == null || faces.isEmpty() || faces.contains("all")) return true;
        if (side == null) return true; // 无朝向的面片一律放行
        String name = side.getSerializedName();
        if (faces.contains(name)) return true;
        // Aliases: "top" means up, "bottom" means down, and "sides" means any of the four
        // horizontal directions.
        if (side == Direction.UP && faces.contains("top")) return true;
        if (side == Direction.DOWN && faces.contains("bottom")) return true;
        if (side.getAxis().isHorizontal() && faces.contains("sides")) return true;
        return false;
    }

    /**
     * A name with a colon is parsed as a full id; otherwise "brick_edge" becomes
     * tsassembly:block/brick_edge. If parsing throws, nothing is cached and the exception reaches
     * the caller.
     */
    public static ResourceLocation resolveSpriteLocation(String textureName) {
        return TEXTURE_LOCATION_CACHE.computeIfAbsent(textureName, name -> {
            if (name.contains(":")) {
                return ResourceLocation.parse(name);
            } else {
                return ResourceLocation.fromNamespaceAndPath("tsassembly", "block/" + name);
            }
        });
    }

    /**
     * Yields null instead of throwing. It tries the model manager's block atlas first, then the
     * texture manager's copy of the same atlas.
     */
    public static TextureAtlasSprite getSprite(String textureName) {
        if (textureName == null || textureName.isEmpty()) return null;
        try {
            ResourceLocation loc = resolveSpriteLocation(textureName);
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return null;
            }
            TextureAtlas atlas = null;
            if (mc.getModelManager() != null) {
                atlas = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
            }
            if (atlas == null && mc.getTextureManager() != null) {
                AbstractTexture tex = mc.getTextureManager().getTexture(InventoryMenu.BLOCK_ATLAS);
                if (tex instanceof TextureAtlas ta) {
                    atlas = ta;
                }
            }
            if (atlas == null) {
                return null;
            }
            TextureAtlasSprite sprite = atlas.getSprite(loc);
            // A lookup that lands on the missing-texture sprite is reported as null, so callers
            // can treat it as absent.
            if (sprite == null || sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())) {
                return null;
            }
            return sprite;
        } catch (Exception e) {
            return null;
        }
    }
}
