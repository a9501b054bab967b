/*
 * End-to-end tests start the example host on a fresh directory set up through GameDir, then check
 * its render output, one line per quad, with the sprite in field 4. They cover mod construction
 * and registration, config values taking effect on load and reload as changes in quad counts,
 * pack-block rules choosing which resource pack's model glass gets, and tag patterns matching
 * before tags are bound and after a tags event.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ts.assembly.client.config.TsAssemblyClientConfig;
import com.ts.assembly.client.model.RuleTileBakedModel;
import com.ts.assembly.client.reload.RuleTileReloadListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, config, pack routing and tags, through the example host. */
class ExampleHostTest {
    /**
     * JUnit gives each test its own empty directory.
     */
    @TempDir
    Path dir;

    @Test
    void startConstructsTheModAndRegistersItsParts() throws Exception {
        ExampleHost host = new GameDir(dir).world("0 0 0 minecraft:glass").start();
        // ModList is static, so the mod is looked up by id among whatever the last start loaded.
        ModContainer mod = ModList.get().getSortedMods().stream().filter(m -> m.getModId().equals("tsassembly")).findFirst().orElseThrow();
        assertEquals(ModConfig.Type.CLIENT, mod.getConfigs().get(0).getType());
        assertSame(TsAssemblyClientConfig.SPEC, mod.getConfigs().get(0).getSpec());
        assertTrue(host.minecraft.getReloadListeners().stream().anyMatch(RuleTileReloadListener.class::isInstance));
        // ModelBakeHandler, on the mod bus, wrapped the baked models.
        assertInstanceOf(RuleTileBakedModel.class, host.minecraft.getBlockRenderer().getBlockModel(Blocks.GLASS.defaultBlockState()));
        // ClientGameEvents, on the game bus, redraws when tags arrive.
        host.minecraft.levelRenderer.takeAllChanged();
        host.bindTags();
        assertTrue(host.minecraft.levelRenderer.takeAllChanged());
    }

    @Test
    void configFileValuesTakeEffectOnLoadAndReload() throws Exception {
        GameDir game = new GameDir(dir).world("0 0 0 minecraft:glass");
        ExampleHost host = game.start();
        // A lone glass cube draws six faces; with no config file fake cull keeps its default of
        // off.
        assertEquals(6, host.render().size(), "no file: fake cull stays off");
        game.config("enable_fake_cull_blocks = true");
        host.reloadConfig();
        assertEquals(12, host.render().size(), "each quad gets a backface");
        game.config("enable_fake_cull_blocks = true", "fake_cull_blocks = []");
        host.reloadConfig();
        // An empty block list leaves fake cull on for no block.
        assertEquals(6, host.render().size(), "no fake-cull blocks");
        game.config("enable_fake_cull_blocks = true", "fake_cull_blocks = 5");
        host.reloadConfig();
        // A number where a list belongs falls back to the default list, which covers glass.
        assertEquals(12, host.render().size(), "a bad value gives the default, #c:glass_blocks");
        game.config("enable_fake_cull_blocks = true");
        // A second start reads the same file through the Loading event.
        assertEquals(12, game.start().render().size(), "read on load too");
    }

    @Test
    void packRulesChooseWhichPackGivesABlockItsModel() throws Exception {
        GameDir game = new GameDir(dir).world("0 0 0 minecraft:glass");
        // Each pack gives glass a different texture, so the printed sprite shows which pack's
        // model won.
        String[][] packs = {{"a", "stone"}, {"b", "oak_door"}, {"c", "oak_trapdoor"}};
        for (String[] pack : packs) {
            game.asset(pack[0], "minecraft/models/block/glass.json",
                    "{\"parent\": \"minecraft:block/cube_all\", \"textures\": {\"all\": \"minecraft:block/" + pack[1] + "\"}}");
        }
        ExampleHost host = game.start();
        assertEquals("minecraft:block/oak_trapdoor", sprite(host), "the top pack by default");
        // The config reloads before resources, since the model bake reads the rule.
        assertEquals("minecraft:block/oak_door", spriteWithRule(host, game, "c=minecraft:glass"), "EXCLUDE: the next pack down");
        assertEquals("minecraft:block/stone", spriteWithRule(host, game, "a!=minecraft:glass"), "LOCK: that pack, under two others");
        assertEquals("minecraft:block/glass", spriteWithRule(host, game, "off.zip!=minecraft:glass"), "LOCK on a pack that is off: vanilla");
    }

    private static String spriteWithRule(ExampleHost host, GameDir game, String rule) throws Exception {
        game.config("pack_block_exclusions = [\"" + rule + "\"]");
        host.reloadConfig();
        // The resource reload rebakes the models under the new rule.
        host.reload();
        return sprite(host);
    }

    private static String sprite(ExampleHost host) {
        // The first line is the first quad of the only block; split on spaces, field 4 is the
        // sprite name.
        return host.render().get(0).split(" ")[4];
    }

    @Test
    void tagPatternsMatchBeforeTagsAreBoundAndTagUpdatesRebuildTheMatchers() throws Exception {
        // The leaves sit five blocks away, so nothing culls between the two blocks.
        GameDir game = new GameDir(dir).world("0 0 0 minecraft:glass", "5 0 0 minecraft:oak_leaves")
                .asset("a", "minecraft/models/block/glass.json", "{\"parent\": \"minecraft:block/cube_all\", \"textures\": {\"all\": \"minecraft:block/stone\"}}")
                .config("pack_block_exclusions = [\"a=#c:*glass_b*\"]", "enable_fake_cull_blocks = true");
        ExampleHost host = game.start();
        // The model bake ran before any tag was bound: only EarlyTagResolver knew c:glass_blocks.
        assertEquals("minecraft:block/glass", host.render().get(0).split(" ")[4]);
        // Leaves are not yet fake-cull blocks: six quads, no backfaces.
        assertEquals(6, GameDir.at(host.render(), "5 0 0").size());

        // The world's tags change: leaves join c:glass_blocks, so they become fake-cull blocks.
        Path data = Files.createDirectories(dir.resolve("datapack/data/c/tags/block"));
        Files.writeString(data.resolve("glass_blocks.json"), "{\"values\": [\"minecraft:glass\", \"minecraft:oak_leaves\"]}");
        // Binding only the test data pack puts leaves into c:glass_blocks.
        TagLoader.bindBlockTags(List.of(new PathPackResources("test", dir.resolve("datapack"))));
        assertEquals(6, GameDir.at(host.render(), "5 0 0").size(), "matchers keep their answers until the tags event");
        host.minecraft.levelRenderer.takeAllChanged();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        // A SERVER_DATA_LOAD event requests no redraw, so the flag stays clear.
        assertFalse(host.minecraft.levelRenderer.takeAllChanged(), "the integrated server's own event is left alone");
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
        assertTrue(host.minecraft.levelRenderer.takeAllChanged(), "the world is redrawn");
        // After the client tags event the rebuilt matchers include leaves, doubling their quads to
        // 12.
        assertEquals(12, GameDir.at(host.render(), "5 0 0").size());
        // The redraw was taken at the previous check and nothing has requested another.
        assertFalse(host.minecraft.levelRenderer.takeAllChanged());
    }
}
