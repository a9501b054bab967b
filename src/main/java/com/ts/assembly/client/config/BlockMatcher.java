/*
 * Compiles string patterns into block predicates and answers, per BlockState, whether any of them
 * matches. The list constructor trims each non-blank entry and hands it to addPattern, which turns
 * an exact id, a "#" tag or a starred pattern into one Rule; a pattern that fails to parse adds
 * nothing. matches runs the rules in order through evaluateRules, stops at the first hit and
 * stores the answer in matchCache. Each state is therefore evaluated once, until clear empties
 * both the rules and the cache.
 */
package com.ts.assembly.client.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Helper class that compiles configured block/tag patterns into fast predicates
 * and caches the resulting matches per {@link BlockState}.
 */
public class BlockMatcher {
    /**
     * Filled only while constructing; a state matches as soon as any single rule accepts it.
     */
    private final List<Rule> rules = new ArrayList<>();
    /**
     * Results stay cached until clear, so each state's answer is computed only once.
     */
    private final ConcurrentHashMap<BlockState, Boolean> matchCache = new ConcurrentHashMap<>();

    public BlockMatcher() {
    }

    /**
     * A null list gives a matcher with no rules, whose matches always returns false.
     */
    public BlockMatcher(List<? extends String> patterns) {
        if (patterns == null) {
            return;
        }

        for (String pattern : patterns) {
            if (pattern == null || pattern.isBlank()) {
                continue;
            }
            addPattern(pattern.trim());
        }
    }

    public void clear() {
        rules.clear();
        matchCache.clear();
    }

    public boolean matches(BlockState state) {
        if (state == null || rules.isEmpty()) {
            return false;
        }
        // computeIfAbsent runs the rules only on the first query for a state; later queries read
        // the stored Boolean.
        return matchCache.computeIfAbsent(state, this::evaluateRules);
    }

    private boolean evaluateRules(BlockState state) {
        for (Rule rule : rules) {
            if (rule.matches(state)) {
                return true;
            }
        }
        return false;
    }

    private void addPattern(String raw) {
        int starIdx = raw.indexOf('*');
        if (starIdx == -1) {
            if (raw.startsWith("#")) {
                String tagStr = raw.substring(1);
                // tryParse returns null for an invalid location, and the pattern is then dropped
                // without a rule.
                ResourceLocation tagLoc = ResourceLocation.tryParse(tagStr);
                if (tagLoc != null) {
                    TagKey<Block> tagKey = TagKey.create(Registries.BLOCK, tagLoc);
                    rules.add(state -> state.is(tagKey));
                }
            } else {
                ResourceLocation blockLoc = ResourceLocation.tryParse(raw);
                // An id missing from the block registry adds no rule, so an unknown block name
                // never matches anything.
                if (blockLoc != null && BuiltInRegistries.BLOCK.containsKey(blockLoc)) {
                    Block block = BuiltInRegistries.BLOCK.get(blockLoc);
                    rules.add(state -> state.is(block));
                }
            }
            return;
        }

        // Example: "minecraft:*_ore" gives prefix "minecraft:" and tokens ["_ore"], because
        // splitting "*_ore" on stars yields an empty leading piece that the filter removes.
        String prefix = raw.substring(0, starIdx);
        String wildcardPart = raw.substring(starIdx);
        String[] tokens = Arrays.stream(wildcardPart.split("\\*"))
            .filter(s -> !s.isEmpty())
            .map(s -> s.toLowerCase(Locale.ROOT))
            .toArray(String[]::new);

        // A pattern of only stars, such as "*" or "#*", adds no rule and so matches nothing; a
        // prefix with nothing after its stars, such as "stone*", matches on the prefix alone.
        if (tokens.length == 0 && (prefix.isEmpty() || prefix.equals("#") || prefix.equals("@"))) {
            return;
        }

        if (prefix.startsWith("#")) {
            String tagPrefix = prefix.substring(1);
            // The tag prefix, e.g. "c:ores" from "#c:ores*", must begin the full tag id; the
            // tokens may then match the full id or only its path, and one matching tag of the
            // state is enough.
            rules.add(state -> {
                for (var tag : state.getTags().toList()) {
                    String fullTag = tag.location().toString().toLowerCase(Locale.ROOT);
                    String tagPath = tag.location().getPath().toLowerCase(Locale.ROOT);
                    if (!tagPrefix.isEmpty() && !fullTag.startsWith(tagPrefix)) {
                        continue;
                    }
                    if (matchesSequence(fullTag, tokens) || matchesSequence(tagPath, tokens)) {
                        return true;
                    }
                }
                return false;
            });
            return;
        }

        // "@prefix*tokens" tests the full id or just the namespace, e.g. "@create*" matches every
        // block whose id starts with "create".
        if (prefix.startsWith("@")) {
            String modPrefix = prefix.substring(1);
            rules.add(state -> {
                var loc = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                String namespace = loc.getNamespace().toLowerCase(Locale.ROOT);
                String fullId = loc.toString().toLowerCase(Locale.ROOT);

                if (!modPrefix.isEmpty() && !fullId.startsWith(modPrefix)) {
                    return false;
                }
                return matchesSequence(fullId, tokens) || matchesSequence(namespace, tokens);
            });
            return;
        }

        // A plain prefix may begin either the full id or just the path; "*_log" has an empty
        // prefix and the token "_log", so it matches "minecraft:oak_log".
        String idPrefix = prefix.toLowerCase(Locale.ROOT);
        rules.add(state -> {
            var loc = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String fullId = loc.toString().toLowerCase(Locale.ROOT);
            String path = loc.getPath().toLowerCase(Locale.ROOT);

            if (!prefix.isEmpty() && !fullId.startsWith(idPrefix) && !path.startsWith(idPrefix)) {
                return false;
            }
            return matchesSequence(fullId, tokens) || matchesSequence(path, tokens);
        });
    }

    /**
     * Tokens must appear in order without overlap: "a","b" matches "xaxb" but not "bxa". An empty
     * token list, from a prefix-only pattern, matches any target.
     */
    public static boolean matchesSequence(String target, String[] tokens) {
        if (target == null || tokens == null) {
            return false;
        }

        // The cursor moves past each match, so each token is searched only after the end of the
        // previous one; for "oak_log_top" with ["_log","top"], "_log" is found at 3, the cursor
        // becomes 7 and "top" is found at 8.
        int cursor = 0;
        int targetLen = target.length();
        for (String token : tokens) {
            int found = target.indexOf(token, cursor);
            if (found == -1) {
                return false;
            }
            cursor = found + token.length();
            if (cursor > targetLen) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each compiled pattern becomes one lambda of this type that closes over its parsed tag,
     * block, prefix or tokens.
     */
    @FunctionalInterface
    private interface Rule {
        boolean matches(BlockState state);
    }
}
