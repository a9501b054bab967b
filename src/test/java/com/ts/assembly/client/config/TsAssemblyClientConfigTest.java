/*
 * Tests PackBlockMatcher's rule order and pack-name matching and BlockMatcher's entry forms
 * against vanilla blocks. Each test starts from bootstrapped blocks with no bound tags and an
 * empty ModList, after EarlyTagResolver.init, so tag entries resolve only through early data until
 * a test binds tags itself. Rules are checked against sets of active pack ids in the form the
 * asserts use, "vanilla" and "file/<name>".
 */
package com.ts.assembly.client.config;

import static com.ts.assembly.client.config.TsAssemblyClientConfig.PackBlockMatcher.isPackFileExactMatch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ts.assembly.client.config.TsAssemblyClientConfig.BlockMatcher;
import com.ts.assembly.client.config.TsAssemblyClientConfig.PackBlockMatcher;
import com.ts.assembly.client.config.TsAssemblyClientConfig.PackRuleResult;
import com.ts.assembly.client.config.TsAssemblyClientConfig.RuleType;
import com.ts.assembly.client.util.EarlyTagResolver;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The pack and block matching rules the config builds on. */
class TsAssemblyClientConfigTest {
    private BlockState glass;
    private BlockState pane;
    private BlockState stone;
    private BlockState leaves;

    /** No world joined and no mod files: only the vanilla pack's tags are known, early. */
    @BeforeEach
    void noWorldTags() {
        Blocks.bootstrap();
        // Registries and ModList are static, so each test unbinds tags again;
        // tagEntriesMatchThroughEarlyTagsThenThroughBoundTags binds c:glass_blocks.
        BuiltInRegistries.BLOCK.bindTags(Map.of());
        ModList.of(List.of(), List.of());
        EarlyTagResolver.init();
        glass = Blocks.GLASS.defaultBlockState();
        pane = Blocks.GLASS_PANE.defaultBlockState();
        stone = Blocks.STONE.defaultBlockState();
        leaves = Blocks.OAK_LEAVES.defaultBlockState();
    }

    @Test
    void packRulesApplyInOrder() {
        // "pack=block" excludes, "pack!=block" locks, and an empty pack name locks to vanilla;
        // rules are tried in list order per block.
        PackBlockMatcher matcher = new PackBlockMatcher(List.of("Off.zip=minecraft:glass", "Top.zip=minecraft:glass",
                "Lock.zip!=minecraft:stone", "Top.zip=minecraft:stone", "=minecraft:oak_leaves", "Top.zip"));
        Set<String> active = Set.of("vanilla", "file/Top.zip");

        // Glass: Off.zip is not active, so its rule is skipped and the Top.zip rule wins, reported
        // with the active id "file/Top.zip" rather than the rule's own text.
        PackRuleResult glassRule = matcher.getMatchedRule(glass, active);
        assertEquals(RuleType.EXCLUDE, glassRule.type, "the inactive EXCLUDE is skipped");
        assertEquals("file/Top.zip", glassRule.targetPack);
        assertTrue(glassRule.isPackActive);

        // Stone: the Lock.zip rule comes before the Top.zip rule and ends the search even though
        // Lock.zip is not active, so its target is only the lowercased name.
        PackRuleResult stoneRule = matcher.getMatchedRule(stone, active);
        assertEquals(RuleType.LOCK, stoneRule.type, "a LOCK stops the search, active or not");
        assertEquals("lock.zip", stoneRule.targetPack);
        assertFalse(stoneRule.isPackActive);

        PackRuleResult leavesRule = matcher.getMatchedRule(leaves, active);
        assertEquals(RuleType.LOCK, leavesRule.type, "no pack name: locked to vanilla");
        assertEquals("", leavesRule.targetPack);
        // No rule names the glass pane, so the result is null rather than a default rule.
        assertNull(matcher.getMatchedRule(pane, active));
    }

    @Test
    void packIdsMatchByFileNameWithOrWithoutZipAndByWildcards() {
        // Matching ignores case, the "file/" prefix and a ".zip" on either side, but the whole
        // name must match: "my pack" does not match "My Pack 2".
        assertTrue(isPackFileExactMatch("file/My Pack.zip", "my pack"));
        assertTrue(isPackFileExactMatch("file/My Pack.zip", "MY PACK.ZIP"));
        assertTrue(isPackFileExactMatch("file/My Pack", "My Pack.zip"));
        assertFalse(isPackFileExactMatch("file/My Pack 2.zip", "my pack"));
        // Stars match any run of characters and the tokens must appear in order: "3d" then
        // "default" fits "Faithful 3D Default v2" but not "Default 3D".
        assertTrue(isPackFileExactMatch("file/Faithful 3D Default v2.zip", "*3d*default*"));
        assertFalse(isPackFileExactMatch("file/Default 3D.zip", "*3d*default*"), "tokens in order");
        // "**" matches even an id without the "file/" prefix.
        assertTrue(isPackFileExactMatch("vanilla", "**"));
    }

    @Test
    void blockEntriesMatchIdsWildcardsAndNamespaces() {
        assertTrue(new BlockMatcher(List.of("minecraft:glass")).matches(glass));
        assertFalse(new BlockMatcher(List.of("minecraft:glass")).matches(pane));
        assertTrue(new BlockMatcher(List.of("*leaves")).matches(leaves));
        assertTrue(new BlockMatcher(List.of("minecraft:*pa*e")).matches(pane));
        // "@" entries match a namespace pattern, here "minecraft*pane", so the same glob under
        // another namespace fails.
        assertTrue(new BlockMatcher(List.of("@minecraft*pane")).matches(pane));
        assertFalse(new BlockMatcher(List.of("@other*pane")).matches(pane));
        BlockMatcher stars = new BlockMatcher(List.of("*", "#*", "@*"));
        // Entries made only of stars, with or without '#' or '@', are dropped, so they can never
        // match every block.
        assertTrue(stars.isEmpty(), "patterns of stars alone are dropped");
        assertTrue(new BlockMatcher(List.of("glass*")).matches(pane), "a prefix alone");
        assertFalse(new BlockMatcher(List.of("glass*")).matches(stone));
        // A pattern with no namespace is matched against the path, so "gla*pane" finds
        // minecraft:glass_pane.
        assertTrue(new BlockMatcher(List.of("gla*pane")).matches(pane), "a prefix without the namespace");
        assertTrue(new com.ts.assembly.client.config.BlockMatcher(List.of("glass*")).matches(pane), "the standalone matcher alike");
        assertTrue(new com.ts.assembly.client.config.BlockMatcher(List.of("gla*pane")).matches(pane));
        // The standalone class drops the lone "*" too, so that entry does not make the list match
        // stone.
        assertFalse(new com.ts.assembly.client.config.BlockMatcher(List.of("*", "gla*pane")).matches(stone));
    }

    @Test
    void tagEntriesMatchThroughEarlyTagsThenThroughBoundTags() {
        assertTrue(new BlockMatcher(List.of("#minecraft:leaves")).matches(leaves), "known early from the vanilla pack");
        assertTrue(new BlockMatcher(List.of("#*lea*")).matches(leaves));
        // c:glass_blocks is not in the early vanilla data and nothing is bound yet, so the entry
        // fails.
        assertFalse(new BlockMatcher(List.of("#c:glass_blocks")).matches(glass), "not known early, not bound yet");

        TagKey<Block> glassTag = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:glass_blocks"));
        BuiltInRegistries.BLOCK.bindTags(Map.of(glassTag, Set.of(Blocks.GLASS, Blocks.GLASS_PANE)));
        // A matcher built after binding sees the bound tag, by exact name or by a glob over the
        // tag id.
        assertTrue(new BlockMatcher(List.of("#c:glass_blocks")).matches(glass));
        assertTrue(new BlockMatcher(List.of("#c:*glass*")).matches(pane));

        // matchesSameTag holds when both blocks are in one tag the list names; it fails when one
        // block is outside it, or when the named tag holds neither block.
        assertTrue(new BlockMatcher(List.of("#c:glass_blocks")).matchesSameTag(glass, pane));
        assertTrue(new BlockMatcher(List.of("#c:*blocks")).matchesSameTag(glass, pane));
        assertFalse(new BlockMatcher(List.of("#c:glass_blocks")).matchesSameTag(glass, stone));
        assertFalse(new BlockMatcher(List.of("#minecraft:leaves")).matchesSameTag(glass, pane), "a tag the list does not name");
    }
}
