/*
 * Writes rule-tile JSON files and tile-sheet PNGs into a pack in a temporary game directory,
 * starts the example host on it and checks what it loads and draws. The first test reads rules
 * back from RuleTileRegistry by block and face and inspects each RuleConfig's tileModes grid,
 * indexed [column][row]. The second renders a small world and checks the extra quads each face
 * gets. A drawn line reads "x y z cullface sprite u0,v0-u1,v1 direction", with "none" for a quad
 * that has no cull face, so lines() keeps one block's quads for one cull face and tile() builds
 * the UV text of one sheet tile.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ts.assembly.client.config.RuleConfig;
import com.ts.assembly.client.config.RuleConfig.TileMode;
import com.ts.assembly.client.registry.RuleTileRegistry;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rule tiles loaded from packs, and the connected textures drawn with them, through the example host. */
class RuleTileTest {
    /**
     * ARGB colour for every pixel of a tile that should count as drawn; every other sheet pixel is
     * 0, fully transparent.
     */
    private static final int OPAQUE = 0xFF204080;

    @TempDir
    Path dir;

    /** A sheet of grid x grid tiles of 16 pixels where only the tiles in opaque[] have pixels. */
    private static GameDir sheet(GameDir game, String path, int grid, int wide, int[]... opaque) throws Exception {
        // The image is 16·grid·wide by 16·grid pixels, so each tile is 16·wide pixels across and
        // 16 high; grid 6 with wide 2 gives a 192 x 96 image of 32 x 16 tiles.
        return game.png("p", path, 16 * grid * wide, 16 * grid, (x, y) -> {
            for (int[] tile : opaque) {
                // Each opaque entry is {column, row}, and a pixel's column is x / (16·wide), so
                // with wide 2 the entry {1, 0} covers x 32 to 63 and y 0 to 15.
                if (x / (16 * wide) == tile[0] && y / 16 == tile[1]) return OPAQUE;
            }
            // With no entries the whole sheet stays transparent, which is how blank.png gets only
            // empty tiles.
            return 0;
        });
    }

    /**
     * The extra text is pasted right after the texture field, so it must begin with a comma; an
     * empty extra gives just type and texture.
     */
    private static String rule(String type, String texture, String extra) {
        return "{\"type\": \"" + type + "\", \"texture\": \"" + texture + "\"" + extra + "}";
    }

    @Test
    void ruleFilesLoadIntoTileModesAndAreIndexedByTheirTargets() throws Exception {
        // broken.json gives target_blocks as a string instead of an array, and the test expects
        // only that file to be dropped.
        GameDir game = new GameDir(dir)
                .asset("p", "alpha/rule_tiles/glass.json", rule("AUTO", "alpha:block/square", ", \"target_blocks\": [\"#c:glass_blocks\"], \"faces\": [\"sides\"]"))
                .asset("p", "beta/rule_tiles/leaves.json", rule("AUTO", "beta:block/wide", ", \"original_texture\": \"minecraft:block/stone\", \"target_blocks\": [\"*leaves\"]"))
                .asset("p", "beta/rule_tiles/pane.json", rule("AUTO", "beta:block/wide", ", \"original_texture\": \"beta:block/none\", \"target_blocks\": [\"@minecraft*pane\"]"))
                .asset("p", "alpha/rule_tiles/broken.json", rule("AUTO", "alpha:block/square", ", \"target_blocks\": \"minecraft:stone\""));
        // A 48 x 48 sheet of 3 x 3 tiles where only the top-left tile has pixels.
        sheet(game, "alpha/textures/block/square.png", 3, 1, new int[]{0, 0});
        // A 192 x 96 sheet of 6 x 6 tiles, each 32 x 16, where only column 1 of row 0 has pixels.
        sheet(game, "beta/textures/block/wide.png", 6, 2, new int[]{1, 0});
        ExampleHost host = game.start();

        // The same AUTO type is expected to give a composite rule for the 3 x 3 sheet and a
        // non-composite one for the 6 x 6 sheet; tileModes has one entry per column, the drawn
        // tile reads MAIN and a transparent one EMPTY.
        RuleConfig square = RuleTileRegistry.getMatchedRule(Blocks.GLASS, Direction.WEST, null);
        assertTrue(square.isComposite);
        assertEquals(3, square.tileModes.length);
        assertEquals(TileMode.MAIN, square.tileModes[0][0]);
        assertEquals(TileMode.EMPTY, square.tileModes[1][1]);
        assertNull(RuleTileRegistry.getMatchedRule(Blocks.GLASS, Direction.UP, null), "faces: sides only");

        // The leaves and pane rules reach their blocks through the wildcard patterns "*leaves" and
        // "@minecraft*pane" rather than an id or a tag.
        RuleConfig wide = RuleTileRegistry.getMatchedRule(Blocks.OAK_LEAVES, Direction.NORTH, null);
        assertFalse(wide.isComposite);
        assertEquals(6, wide.tileModes.length);
        assertEquals(TileMode.MAIN, wide.tileModes[1][0]);
        // A transparent tile is expected to read ORIGINAL_TEXTURE when original_texture names an
        // existing texture such as stone, and FALLBACK_VANILLA when it names one that doesn't
        // exist, as the pane rule does.
        assertEquals(TileMode.ORIGINAL_TEXTURE, wide.tileModes[0][0]);
        RuleConfig pane = RuleTileRegistry.getMatchedRule(Blocks.GLASS_PANE, Direction.NORTH, null);
        assertEquals(TileMode.FALLBACK_VANILLA, pane.tileModes[0][0], "original_texture names no texture");

        // Stone is named only by the broken file and the door by no file, so neither is expected
        // to have rules.
        assertFalse(RuleTileRegistry.hasRulesFor(Blocks.STONE), "the broken file is skipped");
        assertFalse(RuleTileRegistry.hasRulesFor(Blocks.OAK_DOOR));
        // Loading the rules is expected to mark every chunk for rebuilding; takeAllChanged also
        // clears that flag.
        assertTrue(host.minecraft.levelRenderer.takeAllChanged(), "the world is redrawn");
    }

    /** "u0,v0-u1,v1" of tile (col, row) in a grid x grid sheet. */
    private static String tile(int col, int row, int grid) {
        // Each bound is a tile index divided by the grid size; tile(3, 2, 6) gives
        // "0.500,0.333-0.667,0.500", and Locale.ROOT keeps the decimal point a dot whatever the
        // default locale.
        return String.format(Locale.ROOT, "%.3f,%.3f-%.3f,%.3f", (float) col / grid, (float) row / grid, (float) (col + 1) / grid, (float) (row + 1) / grid);
    }

    /**
     * The first word after the position is the quad's cull face, so this keeps one side's quads in
     * the order they were drawn.
     */
    private static List<String> lines(List<String> drawn, String position, String side) {
        return GameDir.at(drawn, position).stream().filter(l -> l.startsWith(side + " ")).toList();
    }

    @Test
    void blocksWithRulesAreDrawnWithTilesChosenByTheirNeighbours() throws Exception {
        // A 2 x 2 glass wall in the x-y plane at z 0, then single glass, stone, door and pane
        // blocks two apart so that none touches another.
        GameDir game = new GameDir(dir).world("0 0 0 minecraft:glass", "1 0 0 minecraft:glass", "0 1 0 minecraft:glass", "1 1 0 minecraft:glass",
                        "5 0 0 minecraft:glass", "7 0 0 minecraft:stone", "9 0 0 minecraft:oak_door", "11 0 0 minecraft:glass_pane")
                .asset("p", "t/rule_tiles/a_wall.json", rule("COMPOSITE", "t:block/full", ", \"target_blocks\": [\"#c:glass_blocks\"], \"faces\": [\"south\"]"))
                .asset("p", "tsassembly/rule_tiles/b_decal.json", rule("DECAL", "decal", ", \"target_blocks\": [\"minecraft:glass\"], \"faces\": [\"top\"]"))
                .asset("p", "t/rule_tiles/c_original.json", rule("DECAL", "t:block/blank", ", \"original_texture\": \"minecraft:block/glass\", \"target_blocks\": [\"minecraft:stone\"], \"faces\": [\"up\"]"))
                .asset("p", "t/rule_tiles/d_vanilla.json", rule("DECAL", "t:block/blank", ", \"target_blocks\": [\"minecraft:oak_door\"], \"faces\": [\"up\"]"))
                .asset("p", "t/rule_tiles/e_pane.json", rule("PANE", "t:block/blank", ", \"target_blocks\": [\"#c:glass_panes\"], \"match_sprite\": \"decal\""))
                .asset("p", "t/rule_tiles/f_pane.json", rule("PANE", "t:block/blank", ", \"target_blocks\": [\"#c:glass_panes\"], \"match_sprite\": \"*block/sto*\""))
                .asset("p", "t/rule_tiles/g_pane.json", rule("PANE", "t:block/full", ", \"target_blocks\": [\"#c:glass_panes\"], \"match_sprite\": \"*block/gla*\""));
        // 48 x 48 and fully opaque, so every one of its 3 x 3 tiles is drawn.
        game.png("p", "t/textures/block/full.png", 48, 48, (x, y) -> OPAQUE);
        // Only tile (3, 2) of this 6 x 6 sheet has pixels.
        sheet(game, "tsassembly/textures/block/decal.png", 6, 1, new int[]{3, 2});
        // A 96 x 96 sheet with no opaque tile, so the rules using it have only empty tiles.
        sheet(game, "t/textures/block/blank.png", 6, 1);
        ExampleHost host = game.start();
        List<String> drawn = host.render();

        // 2x2 wall: each south face keeps its quad and gets the centre, its two outer edges and three corners.
        assertEquals(List.of("south minecraft:block/glass 0.000,0.000-1.000,1.000 south", "south t:block/full " + tile(1, 1, 3) + " south",
                "south t:block/full " + tile(1, 2, 3) + " south", "south t:block/full " + tile(0, 1, 3) + " south",
                "south t:block/full " + tile(0, 0, 3) + " south", "south t:block/full " + tile(0, 2, 3) + " south",
                "south t:block/full " + tile(2, 2, 3) + " south"), lines(drawn, "0 0 0", "south"));
        // Seen from the south, columns run left to right and rows top to bottom, so the lower-left
        // block 0 0 0 gets row 2 and column 0 while the upper-right 1 1 0 gets row 0 and column 2;
        // each lacks the corner toward its diagonal neighbour, and skip(1) drops the glass quad
        // itself.
        assertEquals(List.of(tile(1, 1, 3), tile(1, 0, 3), tile(2, 1, 3), tile(0, 0, 3), tile(2, 0, 3), tile(2, 2, 3)),
                lines(drawn, "1 1 0", "south").stream().skip(1).map(l -> l.split(" ")[2]).toList());
        assertEquals(1, lines(drawn, "0 0 0", "north").size(), "faces: south only");

        // Lone blocks are open on every side: mask 255, tile 15 at column 3, row 2. The bare texture
        // name is a local one, though an earlier rule's match_sprite reads the same name as minecraft's.
        assertEquals(List.of("up tsassembly:block/decal " + tile(3, 2, 6) + " up"), lines(drawn, "5 0 0", "up"));
        // The stone's up rule uses the blank sheet, so its tile is empty and its single up quad is
        // drawn with the original_texture glass over the full UV range.
        assertEquals(List.of("up minecraft:block/glass 0.000,0.000-1.000,1.000 up"), lines(drawn, "7 0 0", "up"), "empty tile: original_texture");
        // The door's rule names no original_texture, so its empty tile leaves the door's own
        // sprite on the first up quad.
        assertEquals("minecraft:block/oak_door", lines(drawn, "9 0 0", "up").get(0).split(" ")[1], "empty tile, no original: vanilla");
        // Every quad of the pane, not just one face, is expected to use g_pane's sheet, since the
        // patterns of e_pane and f_pane don't fit the glass sprite.
        assertTrue(GameDir.at(drawn, "11 0 0").stream().allMatch(l -> l.contains(" t:block/full ")), "match_sprite: only the last rule's wildcard fits");

        // A 3D pack: its blocks keep their texturing, glass is excluded from it by the default routing rule.
        game.asset("My 3D Default", "minecraft/.keep", "");
        // reload() picks up the pack added just above; its empty .keep file only makes the pack
        // folder exist.
        host.reload();
        drawn = host.render();
        // The stone, drawn with glass through c_original before, is expected to show its own
        // texture again.
        assertEquals("minecraft:block/stone", lines(drawn, "7 0 0", "up").get(0).split(" ")[1]);
        // Glass still gets its own quad plus the six wall tiles on its south face.
        assertEquals(7, lines(drawn, "0 0 0", "south").size());
    }
}
