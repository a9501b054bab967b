/*
 * Loads the client config through a ModConfigSpec, turns its string lists into prebuilt matchers,
 * and answers render-time questions about block states and resource packs from those matchers. The
 * static block builds the spec once. Config load and reload events and client tag updates call
 * bakeCache, which replaces every static matcher and flag and records the active pack ids. Query
 * methods read only those static snapshots, never the ConfigValues directly. BlockMatcher handles
 * exact ids, exact tags and '*' patterns on ids, tags or namespaces, caching each answer per
 * state. PackBlockMatcher routes blocks to packs and supplies the pack-name comparison that the
 * 3D-pack checks share.
 */
package com.ts.assembly.client.config;

import com.ts.assembly.client.util.EarlyTagResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * TsAssembly客户端配置
 **/
@EventBusSubscriber(modid = "tsassembly", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class TsAssemblyClientConfig {

    /**
     * Assigned in the static block after INSTANCE has defined every value on the builder. The
     * event handlers compare a config's spec to it by identity, so other configs of the mod don't
     * trigger a bake.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Holds the ConfigValue handles that bakeCache reads. It is the only instance, created in the
     * static block.
     */
    public static final TsAssemblyClientConfig INSTANCE;

    /**
     * EXCLUDE comes from 'pack=block' entries. LOCK comes from 'pack!=block' entries, and also
     * from '=block' entries whose pack part is empty.
     */
    public enum RuleType { EXCLUDE, LOCK }

    /**
     * Immutable answer from PackBlockMatcher.getMatchedRule. targetPack is the real active pack id
     * when isPackActive is true. Otherwise it is the lowercased pattern from the rule, or "" for a
     * LOCK rule with no pack.
     */
    public static class PackRuleResult {
        public final RuleType type;
        public final String targetPack;
        public final boolean isPackActive;

        public PackRuleResult(RuleType type, String targetPack, boolean isPackActive) {
            this.type = type;
            this.targetPack = targetPack;
            this.isPackActive = isPackActive;
        }
    }

    /**
     * Raw ConfigValue handles. Each string list is turned into a matcher and each boolean into a
     * cached flag by bakeCache, so edits only take effect after a bake.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> relativePositionBlocks;
    public final ModConfigSpec.ConfigValue<List<? extends String>> fakeCullBlocks;
    public final ModConfigSpec.ConfigValue<Boolean> enableFakeCullBlocks;
    public final ModConfigSpec.ConfigValue<List<? extends String>> invertBackfaceBlocks;
    public final ModConfigSpec.ConfigValue<List<? extends String>> compatible3DPacks;
    public final ModConfigSpec.ConfigValue<List<? extends String>> packBlockExclusions;

    public final ModConfigSpec.ConfigValue<Boolean> enableCullInwardFaces;
    public final ModConfigSpec.ConfigValue<List<? extends String>> cullInwardFaceBlocks;
    public final ModConfigSpec.ConfigValue<List<? extends String>> cullFacingBlocks;
    public final ModConfigSpec.ConfigValue<Boolean> cullFacingIncompleteBlocks;

    public final ModConfigSpec.ConfigValue<Boolean> cullFacingFullyOccluded;
    public final ModConfigSpec.ConfigValue<List<? extends String>> cullFacingFullyOccludedBlacklist;

    public final ModConfigSpec.ConfigValue<Boolean> cullSameBlockFaces;
    public final ModConfigSpec.ConfigValue<List<? extends String>> cullSameBlockList;

    public final ModConfigSpec.ConfigValue<Boolean> enableDebug;

    /**
     * Snapshots replaced wholesale by bakeCache rather than mutated, so a reader sees either the
     * old matcher or the new one. Before the first bake they are empty and every isXxx block query
     * returns false.
     */
    private static BlockMatcher relativePositionMatcher = new BlockMatcher();
    private static BlockMatcher fakeCullMatcher = new BlockMatcher();
    private static BlockMatcher invertBackfaceMatcher = new BlockMatcher();
    /**
     * Trimmed, lowercased names from compatible_3d_packs. Empty means 3D compatibility is off for
     * every block that no LOCK rule covers.
     */
    private static Set<String> active3DPackNames = Collections.emptySet();
    private static PackBlockMatcher exclusionMatcher = new PackBlockMatcher(Collections.emptyList());
    private static boolean enableFakeCullBlockSet = false;

    private static BlockMatcher cullInwardFaceMatcher = new BlockMatcher();
    private static BlockMatcher cullFacingMatcher = new BlockMatcher();
    private static BlockMatcher cullSameBlockMatcher = new BlockMatcher();

    /**
     * Initial values equal the spec defaults. With the blacklist matcher still empty,
     * shouldCullFacingFullyOccluded(state) returns true for any non-null state before the first
     * bake.
     */
    private static boolean enableCullInwardFaceSet = true;
    private static boolean cullFacingIncompleteBlocksSet = false;
    private static boolean cullFacingFullyOccludedSet = true;
    private static BlockMatcher cullFacingFullyOccludedBlacklistMatcher = new BlockMatcher();
    private static boolean cullSameBlockFacesSet = true;

    private static boolean enableDebugSet = false;

    // 最近一次获取到的已启用资源包ID缓存
    private static volatile Set<String> lastKnownActivePacks = Collections.emptySet();

    /**
     * Defines every key inside a "rendering" section. push and pop must stay paired, or later keys
     * would nest under the wrong path. Each list validator only accepts String elements.
     */
    private TsAssemblyClientConfig(ModConfigSpec.Builder builder) {
        builder.comment("TsAssembly Rendering and Compatibility Settings")
               .translation("tsassembly.configuration.section.rendering")
               .push("rendering");

        relativePositionBlocks = builder.comment("Evaluate backface flip based on vertex-to-center offset (Supports #tag, *wildcard)")
                .translation("tsassembly.configuration.relative_position_blocks")
                .defineListAllowEmpty("relative_position_blocks", Collections.emptyList(), o -> o instanceof String);

        enableFakeCullBlocks = builder.comment("Allow dual-sided rendering (FakeCull)")
                .translation("tsassembly.configuration.enable_fake_cull_blocks")
                .define("enable_fake_cull_blocks", false);

        fakeCullBlocks = builder.comment("Blocks or tags to receive automatic internal backface quads (Supports #tag, *wildcard)")
                .translation("tsassembly.configuration.fake_cull_blocks")
                .defineListAllowEmpty("fake_cull_blocks", List.of("#c:glass_blocks"), o -> o instanceof String);

        invertBackfaceBlocks = builder.comment("Invert generated backface UV horizontally/vertically to remove mirroring (Supports #tag, *wildcard)")
                .translation("tsassembly.configuration.invert_backface_blocks")
                .defineListAllowEmpty("invert_backface_blocks", List.of("#c:glass_blocks"), o -> o instanceof String);

        compatible3DPacks = builder.comment("Enable 3D resource pack compatibility (Zip filename, supports *wildcard, e.g. '*3D Default')")
                .translation("tsassembly.configuration.compatible_3d_packs")
                .defineListAllowEmpty("compatible_3d_packs", List.of("*3D Default"), o -> o instanceof String);

        // '!=' is tested before '=' when parsing, so 'Pack.zip!=#tag' becomes a LOCK rule and
        // never an EXCLUDE rule on a pack named 'Pack.zip!'.
        packBlockExclusions = builder.comment("Resource pack model routing rules (Supports *wildcard on pack names and block patterns):\n" +
                        "1. Exclusion: 'Pack.zip=BlockOrTag' (Strips 3D model, falls back to prior pack/vanilla)\n" +
                        "2. Whitelist: 'Pack.zip!=BlockOrTag' (Locks model to Pack.zip; forces vanilla if disabled)")
                .translation("tsassembly.configuration.pack_block_exclusions")
                .defineListAllowEmpty("pack_block_exclusions", List.of(
                        "*3D Default=#c:glass_blocks",
                        "*3D Default=#c:glass_panes"
                ), o -> o instanceof String);

        enableCullInwardFaces = builder.comment("【剔除內部朝內面】：自動檢測並完全剔除朝向方塊幾何內部的 Quad 貼圖")
                .translation("tsassembly.configuration.enable_cull_inward_faces")
                .define("enable_cull_inward_faces", true);

        cullInwardFaceBlocks = builder.comment("剔除幾何朝內貼圖的方塊/Tag 清單 (支援 #tag, *萬用字元，例如 '#*leaves')")
                .translation("tsassembly.configuration.cull_inward_face_blocks")
                .defineListAllowEmpty("cull_inward_face_blocks", List.of("#minecraft:leaves"), o -> o instanceof String);

        cullFacingBlocks = builder.comment("啟用面朝相鄰方塊剔除的目標清單 (支援 #tag, *萬用字元，例如 '#*leaves')")
                .translation("tsassembly.configuration.cull_facing_blocks")
                .defineListAllowEmpty("cull_facing_blocks", List.of("#minecraft:leaves"), o -> o instanceof String);

        cullFacingIncompleteBlocks = builder.comment("是否面對任意不完整方塊皆剔除：\n" +
                        "true  = 只要相鄰不是空氣（即使只是一截火把、欄杆、半磚），一律剔除接觸面\n" +
                        "false = 僅在相鄰符合完整方塊或完全遮蔽貼合時剔除")
                .translation("tsassembly.configuration.cull_facing_incomplete_blocks")
                .define("cull_facing_incomplete_blocks", false);

        cullFacingFullyOccluded = builder.comment("【完全遮蔽貼合剔除】：全域預設開啟。相鄰方塊若非完整方塊（如實心地板門、半磚），但在接觸面完全實心平貼且貼圖無孔時，一律剔除接觸面")
                .translation("tsassembly.configuration.cull_facing_fully_occluded")
                .define("cull_facing_fully_occluded", true);

        cullFacingFullyOccludedBlacklist = builder.comment("【完全遮蔽貼合剔除】黑名單：不執行完全遮蔽剔除的方塊/Tag 清單 (預設為空，支援 #tag, *萬用字元)")
                .translation("tsassembly.configuration.cull_facing_fully_occluded_blacklist")
                .defineListAllowEmpty("cull_facing_fully_occluded_blacklist", Collections.emptyList(), o -> o instanceof String);

        cullSameBlockFaces = builder.comment("【同方塊內部接觸面剔除】：相鄰方塊若為同種方塊或同屬該 Tag 時，是否剔除兩者之間的內部接觸面")
                .translation("tsassembly.configuration.cull_same_block_faces")
                .define("cull_same_block_faces", true);

        cullSameBlockList = builder.comment("啟用同方塊內部接觸面剔除的目標清單 (支援 #tag, *萬用字元，例如 '#*leaves')")
                .translation("tsassembly.configuration.cull_same_block_list")
                .defineListAllowEmpty("cull_same_block_list", List.of("#minecraft:leaves"), o -> o instanceof String);

        // This key has no translation entry, unlike the others.
        enableDebug = builder.comment("Enable Debug Output")
                .define("enable_debug_output", false);
        builder.pop();
    }

    /**
     * Runs on the mod bus for every config of the mod. The spec check limits the rebake to this
     * client spec.
     */
    @SubscribeEvent
    public static void onConfigLoading(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == SPEC) {
            bakeCache();
        }
    }

    /**
     * Same filter as on loading. A reload builds fresh matchers, which also drops every per-state
     * match cache.
     */
    @SubscribeEvent
    public static void onConfigReloading(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) {
            bakeCache();
        }
    }

    /**
     * Falls back to the declared default when the spec isn't loaded yet or reading the value
     * throws. Callers still null-check the result.
     */
    private static List<? extends String> getSafeList(ModConfigSpec.ConfigValue<List<? extends String>> val) {
        try {
            if (SPEC.isLoaded()) {
                return val.get();
            }
        } catch (Exception ignored) {}
        return val.getDefault();
    }

    /**
     * Boolean.TRUE.equals maps a null value to false instead of throwing on unboxing.
     */
    private static boolean getSafeBoolean(ModConfigSpec.ConfigValue<Boolean> val) {
        try {
            if (SPEC.isLoaded()) {
                return Boolean.TRUE.equals(val.get());
            }
        } catch (Exception ignored) {}
        return Boolean.TRUE.equals(val.getDefault());
    }

    /**
     * With no manager given, the active pack ids always come from the Minecraft client fallback
     * below.
     */
    public static void bakeCache() {
        bakeCache(null);
    }

    /**
     * Synchronized so that two concurrent bakes can't interleave their field writes. Returns
     * without change while INSTANCE is unset. Every matcher is rebuilt from scratch, so match
     * caches computed under old tags or old lists are discarded.
     */
    public static synchronized void bakeCache(ResourceManager manager) {
        if (INSTANCE == null) return;

        // LinkedHashSet keeps the order listPacks reports and drops duplicate ids.
        Set<String> activePacks = new LinkedHashSet<>();
        if (manager != null) {
            manager.listPacks().forEach(p -> {
                if (p != null && p.packId() != null) {
                    activePacks.add(p.packId());
                }
            });
        }

        // The client fallback is only used when the given manager produced nothing. It merges the
        // packs the client resource manager lists with the ids selected in the pack repository.
        if (activePacks.isEmpty()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                if (mc.getResourceManager() != null) {
                    mc.getResourceManager().listPacks().forEach(p -> {
                        if (p != null && p.packId() != null) activePacks.add(p.packId());
                    });
                }
                PackRepository repo = mc.getResourcePackRepository();
                if (repo != null && repo.getSelectedIds() != null) {
                    activePacks.addAll(repo.getSelectedIds());
                }
            }
        }

        // An empty lookup keeps the previous set, so a bake during startup doesn't erase pack
        // state that is already known.
        if (!activePacks.isEmpty()) {
            lastKnownActivePacks = Collections.unmodifiableSet(activePacks);
        }

        Set<String> set = new HashSet<>();
        List<? extends String> compPacks = getSafeList(INSTANCE.compatible3DPacks);
        if (compPacks != null) {
            // Blank entries are skipped. ' *3D Default ' is stored as '*3d default', which matches
            // the lowercasing isPackFileExactMatch applies to both sides.
            for (String s : compPacks) {
                if (s != null && !s.isBlank()) {
                    set.add(s.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        active3DPackNames = Collections.unmodifiableSet(set);

        List<? extends String> relList = getSafeList(INSTANCE.relativePositionBlocks);
        relativePositionMatcher = new BlockMatcher(relList != null ? relList : Collections.emptyList());

        List<? extends String> fakeList = getSafeList(INSTANCE.fakeCullBlocks);
        fakeCullMatcher = new BlockMatcher(fakeList != null ? fakeList : Collections.emptyList());

        List<? extends String> invList = getSafeList(INSTANCE.invertBackfaceBlocks);
        invertBackfaceMatcher = new BlockMatcher(invList != null ? invList : Collections.emptyList());

        // The booleans are read after the matchers they gate are built. Queries already tolerate
        // either order, because each field is replaced in a single write.
        enableFakeCullBlockSet = getSafeBoolean(INSTANCE.enableFakeCullBlocks);

        // Rules keep config order. getMatchedRule relies on that order for its first-match
        // priority.
        List<? extends String> exclList = getSafeList(INSTANCE.packBlockExclusions);
        exclusionMatcher = new PackBlockMatcher(exclList != null ? exclList : Collections.emptyList());

        enableCullInwardFaceSet = getSafeBoolean(INSTANCE.enableCullInwardFaces);
        cullFacingIncompleteBlocksSet = getSafeBoolean(INSTANCE.cullFacingIncompleteBlocks);
        cullFacingFullyOccludedSet = getSafeBoolean(INSTANCE.cullFacingFullyOccluded);
        cullSameBlockFacesSet = getSafeBoolean(INSTANCE.cullSameBlockFaces);

        List<? extends String> inwardList = getSafeList(INSTANCE.cullInwardFaceBlocks);
        cullInwardFaceMatcher = new BlockMatcher(inwardList != null ? inwardList : Collections.emptyList());

        List<? extends String> facingList = getSafeList(INSTANCE.cullFacingBlocks);
        cullFacingMatcher = new BlockMatcher(facingList != null ? facingList : Collections.emptyList());

        List<? extends String> fullyOccludedBlacklist = getSafeList(INSTANCE.cullFacingFullyOccludedBlacklist);
        cullFacingFullyOccludedBlacklistMatcher = new BlockMatcher(fullyOccludedBlacklist != null ? fullyOccludedBlacklist : Collections.emptyList());

        List<? extends String> sameBlockList = getSafeList(INSTANCE.cullSameBlockList);
        cullSameBlockMatcher = new BlockMatcher(sameBlockList != null ? sameBlockList : Collections.emptyList());

        enableDebugSet = getSafeBoolean(INSTANCE.enableDebug);
    }

    /**
     * Returns the cached set whenever it is non-empty, so later pack changes only show up after
     * bakeCache refreshes it. It queries the client directly only while nothing is cached, and
     * caches a non-empty result.
     */
    public static Set<String> getAllActivePackIds() {
        if (!lastKnownActivePacks.isEmpty()) return lastKnownActivePacks;
        Set<String> set = new LinkedHashSet<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            if (mc.getResourceManager() != null) {
                mc.getResourceManager().listPacks().forEach(p -> {
                    if (p != null && p.packId() != null) set.add(p.packId());
                });
            }
            PackRepository repo = mc.getResourcePackRepository();
            if (repo != null && repo.getSelectedIds() != null) {
                set.addAll(repo.getSelectedIds());
            }
        }
        if (!set.isEmpty()) {
            lastKnownActivePacks = Collections.unmodifiableSet(set);
        }
        return set;
    }

    /**
     * A blacklisted state opts out even while the global switch is on. For example, with the
     * blacklist '#minecraft:stairs', any stairs state returns false.
     */
    public static boolean shouldCullFacingFullyOccluded(BlockState state) {
        if (!cullFacingFullyOccludedSet || state == null) return false;
        return !cullFacingFullyOccludedBlacklistMatcher.matches(state);
    }

    public static boolean isRelativePositionBlock(BlockState state) {
        return state != null && relativePositionMatcher.matches(state);
    }

    /**
     * Both the switch and the list must agree. The default list '#c:glass_blocks' has no effect
     * while enable_fake_cull_blocks is false.
     */
    public static boolean isFakeCullBlock(BlockState state) {
        return enableFakeCullBlockSet && state != null && fakeCullMatcher.matches(state);
    }

    public static boolean isInvertBackfaceBlock(BlockState state) {
        return state != null && invertBackfaceMatcher.matches(state);
    }

    /**
     * Gated by its own switch, unlike isCullFacingBlock, which has no boolean gate here.
     */
    public static boolean isCullInwardFaceBlock(BlockState state) {
        return enableCullInwardFaceSet && state != null && cullInwardFaceMatcher.matches(state);
    }

    public static boolean isCullFacingBlock(BlockState state) {
        return state != null && cullFacingMatcher.matches(state);
    }

    public static boolean shouldCullFacingIncomplete() {
        return cullFacingIncompleteBlocksSet;
    }

    public static boolean shouldCullFacingFullyOccluded() {
        return cullFacingFullyOccludedSet;
    }

    public static boolean isDebugEnabled() {
        return enableDebugSet;
    }

    /**
     * The self state must match cull_same_block_list. Then the pair passes either as the same
     * Block, regardless of state properties, or by sharing a tag from the list. Example with
     * '#minecraft:leaves': oak_leaves next to birch_leaves passes through matchesSameTag. A plain
     * block id in the list only gives the same-block case.
     */
    public static boolean shouldCullSameBlock(BlockState selfState, BlockState neighborState) {
        if (!cullSameBlockFacesSet || selfState == null || neighborState == null) return false;

        if (!cullSameBlockMatcher.matches(selfState)) return false;

        if (selfState.is(neighborState.getBlock())) {
            return true;
        }

        return cullSameBlockMatcher.matchesSameTag(selfState, neighborState);
    }

    /**
     * True when any active pack id matches any configured name. With the default '*3D Default', a
     * pack id such as 'file/3D Default v2.zip' matches, because its lowercase form contains '3d
     * default'.
     */
    public static boolean is3DCompatibilityActive() {
        if (active3DPackNames.isEmpty()) return false;
        Set<String> activeIds = getAllActivePackIds();
        for (String packId : activeIds) {
            for (String target : active3DPackNames) {
                if (PackBlockMatcher.isPackFileExactMatch(packId, target)) return true;
            }
        }
        return false;
    }

    /**
     * Null when no rule covers the state. It also returns null when the only covering rules are
     * EXCLUDE rules whose packs are inactive.
     */
    public static PackRuleResult getMatchedRule(BlockState state) {
        if (state == null) return null;
        Set<String> activeIds = getAllActivePackIds();
        return exclusionMatcher.getMatchedRule(state, activeIds);
    }

    /**
     * Per-block decision. An active EXCLUDE rule turns 3D off. A LOCK rule turns it on only if its
     * pack is active and that pack id also matches a compatible_3d_packs name. A LOCK with no
     * pack, or an inactive one, turns it off. Without a rule, the global check decides.
     */
    public static boolean is3DCompatibilityActiveFor(BlockState state) {
        PackRuleResult rule = getMatchedRule(state);
        if (rule != null) {
            if (rule.type == RuleType.EXCLUDE && rule.isPackActive) return false;
            if (rule.type == RuleType.LOCK) {
                if (rule.targetPack.isEmpty() || !rule.isPackActive) return false;
                for (String target : active3DPackNames) {
                    if (PackBlockMatcher.isPackFileExactMatch(rule.targetPack, target)) return true;
                }
                return false;
            }
        }
        return is3DCompatibilityActive();
    }

    /**
     * Returns the real active pack id whose model an EXCLUDE rule strips, or null. LOCK rules are
     * never reported here.
     */
    public static String getMatchedExcludedPack(BlockState state) {
        PackRuleResult res = getMatchedRule(state);
        if (res != null && res.type == RuleType.EXCLUDE && res.isPackActive) {
            return res.targetPack;
        }
        return null;
    }

    public static boolean isPackNameMatch(String packId, String targetZipName) {
        return PackBlockMatcher.isPackFileExactMatch(packId, targetZipName);
    }

    /**
     * Entries containing no star are resolved once, when added. Entries with a star become
     * predicates run at query time. Results are memoized per BlockState until the matcher is
     * replaced or modified.
     */
    public static class BlockMatcher {
        /**
         * The prefix is the lowercased text between '#' and the first star. Tokens are the
         * lowercased pieces between stars, in order.
         */
        public record TagPatternRule(String prefix, String[] tokens) {
            /**
             * The prefix only anchors the full tag id. The tokens may then match inside either the
             * full id or just the path. For '#c:glass*' the prefix is 'c:glass' and there are no
             * tokens, so 'c:glass_panes' matches.
             */
            public boolean matchesTag(TagKey<Block> tag) {
                String fullTag = tag.location().toString().toLowerCase(Locale.ROOT);
                String path = tag.location().getPath().toLowerCase(Locale.ROOT);
                if (!this.prefix.isEmpty() && !fullTag.startsWith(this.prefix)) {
                    return false;
                }
                return matchesSequence(fullTag, this.tokens) || matchesSequence(path, this.tokens);
            }
        }

        private final Set<Block> exactBlocks = new HashSet<>();
        private final Set<TagKey<Block>> exactTagKeys = new HashSet<>();
        private final List<Predicate<BlockState>> dynamicRules = new ArrayList<>();
        private final List<TagPatternRule> tagPatternRules = new ArrayList<>();
        /**
         * Keyed by BlockState, so each distinct state is evaluated at most once per matcher.
         * computeIfAbsent keeps this usable from several threads.
         */
        private final ConcurrentHashMap<BlockState, Boolean> matchCache = new ConcurrentHashMap<>();

        public BlockMatcher() {}

        public BlockMatcher(Collection<? extends String> entries) {
            this.addAll(entries);
        }

        public void clear() {
            exactBlocks.clear();
            exactTagKeys.clear();
            dynamicRules.clear();
            tagPatternRules.clear();
            matchCache.clear();
        }

        /**
         * Only the first star splits prefix from pattern. For example, 'minecraft:*_leaves' gives
         * the prefix 'minecraft:' and the tokens ['_leaves'].
         */
        public void add(String entry) {
            if (entry == null || entry.isBlank()) return;
            entry = entry.trim();
            // Cleared on every add, since a cached false could become true under the new entry.
            matchCache.clear();

            int starIdx = entry.indexOf('*');
            if (starIdx == -1) {
                try {
                    // A plain tag is stored as a TagKey without checking that the tag exists, so a
                    // tag that fills in later still matches.
                    if (entry.startsWith("#")) {
                        String tagPath = entry.substring(1);
                        ResourceLocation tagLoc = ResourceLocation.tryParse(tagPath);
                        if (tagLoc != null) {
                            exactTagKeys.add(TagKey.create(Registries.BLOCK, tagLoc));
                        }
                    } else {
                        // A plain block id is kept only if the registry already contains it at add
                        // time; ids without a namespace parse under 'minecraft'. Unknown ids and
                        // parse failures are dropped silently.
                        ResourceLocation blockLoc = ResourceLocation.tryParse(entry);
                        if (blockLoc != null && BuiltInRegistries.BLOCK.containsKey(blockLoc)) {
                            Block block = BuiltInRegistries.BLOCK.get(blockLoc);
                            if (block != null) exactBlocks.add(block);
                        }
                    }
                } catch (Exception ignored) {}
                return;
            }

            String prefix = entry.substring(0, starIdx).trim();
            String wildcardPart = entry.substring(starIdx);

            String[] tokens = Arrays.stream(wildcardPart.split("\\*"))
                    .filter(s -> !s.isEmpty())
                    .map(s -> s.toLowerCase(Locale.ROOT))
                    .toArray(String[]::new);

            // A pattern made only of stars, such as "*" or "#*", yields no tokens and is ignored
            // rather than matching everything. A prefix with no tokens, such as "glass*" or
            // "#c:**", matches on the prefix alone.
            if (tokens.length == 0 && (prefix.isEmpty() || prefix.equals("#") || prefix.equals("@"))) return;

            // '#' patterns test tag names. A matching tag counts if the state reports it, or,
            // failing that, if some registry tag with a matching name holds the block. Example:
            // '#*leaves' gives an empty prefix and the token 'leaves', which matches
            // 'minecraft:leaves'.
            if (prefix.startsWith("#")) {
                String tagPrefix = prefix.substring(1).toLowerCase(Locale.ROOT);
                TagPatternRule tagRule = new TagPatternRule(tagPrefix, tokens);
                tagPatternRules.add(tagRule);

                dynamicRules.add(state -> {
                    for (TagKey<Block> tag : state.getTags().toList()) {
                        if (tagRule.matchesTag(tag)) return true;
                    }
                    return BuiltInRegistries.BLOCK.getTags().anyMatch(pair -> {
                        TagKey<Block> tagKey = pair.getFirst();
                        if (tagRule.matchesTag(tagKey)) {
                            return pair.getSecond().contains(state.getBlock().builtInRegistryHolder());
                        }
                        return false;
                    });
                });
            } else if (prefix.startsWith("@")) {
                String modPrefix = prefix.substring(1).toLowerCase(Locale.ROOT);
                dynamicRules.add(state -> {
                    ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    String fullId = loc.toString().toLowerCase(Locale.ROOT);
                    String namespace = loc.getNamespace().toLowerCase(Locale.ROOT);
                    String path = loc.getPath().toLowerCase(Locale.ROOT);
                    if (!modPrefix.isEmpty()) {
                        if (!namespace.startsWith(modPrefix) && !fullId.startsWith(modPrefix)) return false;
                    }
                    return matchesSequence(fullId, tokens) || matchesSequence(path, tokens) || matchesSequence(namespace, tokens);
                });
            } else {
                // An unprefixed pattern such as '*glass' matches any block whose id or path
                // contains 'glass'. A prefix must begin either the full id or the path.
                String idPrefix = prefix.toLowerCase(Locale.ROOT);
                dynamicRules.add(state -> {
                    ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    String fullId = loc.toString().toLowerCase(Locale.ROOT);
                    String path = loc.getPath().toLowerCase(Locale.ROOT);
                    if (!idPrefix.isEmpty()) {
                        if (!fullId.startsWith(idPrefix) && !path.startsWith(idPrefix)) return false;
                    }
                    return matchesSequence(fullId, tokens) || matchesSequence(path, tokens);
                });
            }
        }

        public void addAll(Collection<? extends String> entries) {
            if (entries == null) return;
            for (String entry : entries) {
                this.add(entry);
            }
        }

        /**
         * An empty matcher answers false without touching the cache.
         */
        public boolean matches(BlockState state) {
            if (state == null || this.isEmpty()) return false;
            return matchCache.computeIfAbsent(state, this::evaluateState);
        }

        /**
         * Checks run from cheapest to costliest: block identity, then exact tags, then pattern
         * predicates, then the tags EarlyTagResolver reports for the block against the tag
         * patterns. The first hit returns true.
         */
        private boolean evaluateState(BlockState state) {
            Block block = state.getBlock();
            if (exactBlocks.contains(block)) return true;

            for (TagKey<Block> tag : exactTagKeys) {
                if (state.is(tag)) return true;
                // EarlyTagResolver is asked as well, so a tag entry can still match when
                // state.is(tag) reports false.
                if (EarlyTagResolver.contains(tag, block)) return true;
            }

            for (Predicate<BlockState> rule : dynamicRules) {
                if (rule.test(state)) return true;
            }

            for (TagKey<Block> earlyTag : EarlyTagResolver.getTagsFor(block)) {
                for (TagPatternRule rule : tagPatternRules) {
                    if (rule.matchesTag(earlyTag)) return true;
                }
            }

            return false;
        }

        /**
         * Only the tags named by this matcher count; a shared tag outside the list doesn't. An
         * exact tag passes if both states report it, or if the registry's named set holds both
         * blocks.
         */
        public boolean matchesSameTag(BlockState stateA, BlockState stateB) {
            if (stateA == null || stateB == null) return false;
            for (TagKey<Block> tag : exactTagKeys) {
                if (stateA.is(tag) && stateB.is(tag)) {
                    return true;
                }
                Optional<HolderSet.Named<Block>> tagOpt = BuiltInRegistries.BLOCK.getTag(tag);
                if (tagOpt.isPresent()) {
                    if (tagOpt.get().contains(stateA.getBlock().builtInRegistryHolder()) &&
                        tagOpt.get().contains(stateB.getBlock().builtInRegistryHolder())) {
                        return true;
                    }
                }
            }
            // Pattern tags are first tried on tags the two states report in common. Then every
            // registry tag is scanned: for each tag, the first pattern whose name matches decides
            // whether both blocks are in that tag.
            if (!tagPatternRules.isEmpty()) {
                for (TagKey<Block> tag : stateA.getTags().toList()) {
                    if (stateB.is(tag)) {
                        for (TagPatternRule rule : tagPatternRules) {
                            if (rule.matchesTag(tag)) return true;
                        }
                    }
                }
                return BuiltInRegistries.BLOCK.getTags().anyMatch(pair -> {
                    TagKey<Block> tagKey = pair.getFirst();
                    for (TagPatternRule rule : tagPatternRules) {
                        if (rule.matchesTag(tagKey)) {
                            return pair.getSecond().contains(stateA.getBlock().builtInRegistryHolder()) &&
                                   pair.getSecond().contains(stateB.getBlock().builtInRegistryHolder());
                        }
                    }
                    return false;
                });
            }
            return false;
        }

        /**
         * tagPatternRules isn't checked here because every tag pattern also adds an entry to
         * dynamicRules.
         */
        public boolean isEmpty() {
            return exactBlocks.isEmpty() && exactTagKeys.isEmpty() && dynamicRules.isEmpty();
        }

        /**
         * Matches the tokens in order as substrings, each one searched after the end of the
         * previous match, with neither end anchored. Example: 'minecraft:oak_leaves' with
         * ['oak','leaves'] finds 'oak' ending at 13, then 'leaves' at 14, so it returns true. No
         * tokens always matches.
         */
        public static boolean matchesSequence(String target, String[] tokens) {
            if (target == null) return false;
            if (tokens == null || tokens.length == 0) return true;
            int cursor = 0;
            int targetLen = target.length();
            for (String token : tokens) {
                int found = target.indexOf(token, cursor);
                if (found == -1) return false;
                cursor = found + token.length();
                if (cursor > targetLen) return false;
            }
            return true;
        }
    }

    public static class PackBlockMatcher {
        /**
         * One parsed routing rule. zipPattern is lowercased and may contain stars, and matcher
         * holds the single block or tag pattern from the right-hand side.
         */
        private static class RuleEntry {
            final RuleType type;
            final String zipPattern;
            final BlockMatcher matcher;

            RuleEntry(RuleType type, String zipPattern, BlockMatcher matcher) {
                this.type = type;
                this.zipPattern = zipPattern;
                this.matcher = matcher;
            }
        }

        private final List<RuleEntry> ruleEntries = new ArrayList<>();

        /**
         * Entries with no '=' are ignored, as are entries with an empty block side. For example,
         * '*3D Default=#c:glass_blocks' becomes EXCLUDE with the pattern '*3d default'.
         */
        public PackBlockMatcher(List<? extends String> entries) {
            if (entries == null) return;
            for (String entry : entries) {
                if (entry == null) continue;
                entry = entry.trim();

                if (entry.contains("!=")) {
                    String[] split = entry.split("!=", 2);
                    String zipPattern = split[0].trim().toLowerCase(Locale.ROOT);
                    String blockOrTag = split[1].trim();
                    if (!blockOrTag.isEmpty()) {
                        BlockMatcher matcher = new BlockMatcher(List.of(blockOrTag));
                        ruleEntries.add(new RuleEntry(RuleType.LOCK, zipPattern, matcher));
                    }
                } else if (entry.contains("=")) {
                    String[] split = entry.split("=", 2);
                    String zipPattern = split[0].trim().toLowerCase(Locale.ROOT);
                    String blockOrTag = split[1].trim();
                    if (!blockOrTag.isEmpty()) {
                        BlockMatcher matcher = new BlockMatcher(List.of(blockOrTag));
                        // '=#tag' with no pack name becomes a LOCK on no pack.
                        // is3DCompatibilityActiveFor then always turns 3D off for those blocks.
                        if (zipPattern.isEmpty()) {
                            ruleEntries.add(new RuleEntry(RuleType.LOCK, "", matcher));
                        } else {
                            ruleEntries.add(new RuleEntry(RuleType.EXCLUDE, zipPattern, matcher));
                        }
                    }
                }
            }
        }

        /**
         * Walks the rules in config order. The first LOCK rule covering the state wins whether or
         * not its pack is active. An EXCLUDE rule only wins when its pack is active; otherwise the
         * search moves on to later rules.
         */
        public PackRuleResult getMatchedRule(BlockState state, Set<String> activePackIds) {
            if (ruleEntries.isEmpty() || state == null) return null;
            for (RuleEntry entry : ruleEntries) {
                if (entry.matcher.matches(state)) {
                    if (entry.zipPattern.isEmpty()) {
                        return new PackRuleResult(RuleType.LOCK, "", false);
                    }
                    boolean isActive = false;
                    // Stays as the pattern when no active pack matches, so an inactive LOCK still
                    // reports the pack it names.
                    String matchedActivePackId = entry.zipPattern;
                    for (String packId : activePackIds) {
                        if (isPackFileExactMatch(packId, entry.zipPattern)) {
                            isActive = true;
                            matchedActivePackId = packId;
                            break;
                        }
                    }
                    if (entry.type == RuleType.EXCLUDE) {
                        if (isActive) {
                            return new PackRuleResult(RuleType.EXCLUDE, matchedActivePackId, true);
                        }
                    } else if (entry.type == RuleType.LOCK) {
                        return new PackRuleResult(RuleType.LOCK, matchedActivePackId, isActive);
                    }
                }
            }
            return null;
        }

        /**
         * Case-insensitive. The raw id is also compared by its name after the last '/' or '\' and
         * by that name without '.zip'. A target made only of stars matches every pack. Example:
         * the target 'Pack' matches the raw id 'file/Pack.zip', because both reduce to 'pack'.
         */
        public static boolean isPackFileExactMatch(String rawPackId, String targetZipName) {
            if (rawPackId == null || targetZipName == null || targetZipName.isEmpty()) return false;
            String raw = rawPackId.toLowerCase(Locale.ROOT).trim();
            String target = targetZipName.toLowerCase(Locale.ROOT).trim();
            int lastSlash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
            String rawFileName = lastSlash >= 0 ? raw.substring(lastSlash + 1) : raw;
            String rawNoZip = rawFileName.endsWith(".zip") ? rawFileName.substring(0, rawFileName.length() - 4) : rawFileName;

            if (target.contains("*")) {
                String[] tokens = Arrays.stream(target.split("\\*"))
                        .filter(s -> !s.isEmpty())
                        .toArray(String[]::new);
                // Unlike BlockMatcher, where an all-star pattern is ignored, a target of '*' here
                // accepts any pack id.
                if (tokens.length == 0) return true;
                return BlockMatcher.matchesSequence(raw, tokens) || BlockMatcher.matchesSequence(rawFileName, tokens) || BlockMatcher.matchesSequence(rawNoZip, tokens);
            }

            int lastTargetSlash = Math.max(target.lastIndexOf('/'), target.lastIndexOf('\\'));
            String targetFileName = lastTargetSlash >= 0 ? target.substring(lastTargetSlash + 1) : target;
            String targetNoZip = targetFileName.endsWith(".zip") ? targetFileName.substring(0, targetFileName.length() - 4) : targetFileName;

            if (rawFileName.equals(targetFileName)) return true;
            if (rawNoZip.equals(targetNoZip)) return true;
            return raw.equals(target);
        }
    }

    /**
     * Registered on the game bus, separate from the outer class's mod-bus handlers, because
     * TagsUpdatedEvent is posted there.
     */
    @EventBusSubscriber(modid = "tsassembly", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
    public static class ClientGameEvents {
        @SubscribeEvent
        public static void onTagsUpdated(TagsUpdatedEvent event) {
            // In a single-player world the integrated server also posts this on its own thread;
            // only the client's copy, on the render thread, rebuilds and redraws.
            if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) return;
            // Rebuilding replaces every matcher, so per-state results cached under the previous
            // tags are dropped.
            TsAssemblyClientConfig.bakeCache();
            Minecraft mc = Minecraft.getInstance();
            // allChanged makes the level renderer rebuild all loaded chunk geometry, so blocks are
            // redrawn with the new matcher answers. The null check covers a client that has no
            // level renderer yet.
            if (mc.levelRenderer != null) {
                mc.levelRenderer.allChanged();
            }
        }
    }

    static {
        // Order matters: the constructor must define every value on the builder before build()
        // freezes it into SPEC.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        INSTANCE = new TsAssemblyClientConfig(builder);
        SPEC = builder.build();
    }
}
