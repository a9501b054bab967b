package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Face culling and fake-cull backfaces, through the example host. */
class FaceCullTest {
    /** An extra slab on the leaves' north side: its south face looks into the block. */
    private static final String LEAVES_WITH_SLAB = "{\"parent\": \"minecraft:block/cube_all\", \"textures\": {\"all\": \"minecraft:block/oak_leaves\"},"
            + " \"elements\": [{\"from\": [0, 0, 0], \"to\": [16, 16, 16], \"faces\": {\"down\": {\"texture\": \"#all\", \"cullface\": \"down\"},"
            + " \"up\": {\"texture\": \"#all\", \"cullface\": \"up\"}, \"north\": {\"texture\": \"#all\", \"cullface\": \"north\"},"
            + " \"south\": {\"texture\": \"#all\", \"cullface\": \"south\"}, \"west\": {\"texture\": \"#all\", \"cullface\": \"west\"},"
            + " \"east\": {\"texture\": \"#all\", \"cullface\": \"east\"}}},"
            + " {\"from\": [0, 0, 0], \"to\": [16, 16, 2], \"faces\": {\"up\": {\"texture\": \"#all\"}, \"south\": {\"texture\": \"#all\"}}}]}";

    /**
     * A new folder for each test, so every game directory starts empty.
     */
    @TempDir
    Path dir;

    /**
     * Cull sides of the block's drawn quads, taken from the first word of each line ("none" for a
     * quad with no cullface). Being a set, it drops order and repeats.
     */
    private static Set<String> sides(List<String> drawn, String position) {
        return GameDir.at(drawn, position).stream().map(l -> l.split(" ")[0]).collect(Collectors.toSet());
    }

    @Test
    void hiddenFacesAreCulled() throws Exception {
        // World lines read "x y z block[state]": +x is east, -z is north and +y is up. The glass
        // texture is written all opaque, so glass counts as a full cover.
        GameDir game = new GameDir(dir).world(
                        "0 0 0 minecraft:stone", "1 0 0 minecraft:glass", "-1 0 0 minecraft:oak_leaves", "0 0 -1 minecraft:oak_door",
                        "0 1 0 minecraft:oak_trapdoor", "0 -1 0 minecraft:oak_trapdoor", "0 0 1 minecraft:oak_trapdoor[open=true]",
                        "5 0 1 minecraft:stone", "5 0 0 minecraft:oak_trapdoor[facing=north,open=true]",
                        "10 0 0 minecraft:oak_leaves", "11 0 0 minecraft:oak_trapdoor",
                        "20 0 0 minecraft:oak_leaves", "21 0 0 minecraft:oak_leaves")
                .png("p", "minecraft/textures/block/glass.png", 16, 16, (x, y) -> 0xFFFFFFFF)
                .asset("p", "minecraft/models/block/oak_leaves.json", LEAVES_WITH_SLAB);
        ExampleHost host = game.start();
        List<String> drawn = host.render();

        // Stone: culled against opaque-textured glass (east) and the covering side of a trapdoor
        // (up: a bottom trapdoor's underside); kept against leaves with holes, a door, the top of a
        // bottom trapdoor, and an open trapdoor's uncovered side.
        assertEquals(Set.of("down", "north", "south", "west"), sides(drawn, "0 0 0"));
        assertEquals(Set.of("down", "up", "south", "west", "east"), sides(drawn, "5 0 1"), "an open trapdoor covers the side opposite its facing");

        // The slab's inward face is culled, its top is kept; the cube keeps its face toward a trapdoor.
        assertEquals(List.of("none minecraft:block/oak_leaves 0.000,0.000-1.000,0.125 up"),
                GameDir.at(drawn, "10 0 0").stream().filter(l -> l.startsWith("none")).toList());
        // In the line above, v 0.125 is the slab's 2 of 16 pixels in z, taken from the default uv
        // of its top face.
        assertTrue(sides(drawn, "10 0 0").contains("east"));
        // Between two leaves.
        assertFalse(sides(drawn, "20 0 0").contains("east"));
        // The shared face is checked from both blocks.
        assertFalse(sides(drawn, "21 0 0").contains("west"));

        // config rewrites the whole file, so this is now the only setting.
        game.config("cull_facing_incomplete_blocks = true");
        host.reloadConfig();
        assertFalse(sides(host.render(), "10 0 0").contains("east"), "any non-air neighbour culls");
    }

    /**
     * Renders again on each call, so the result follows the last reloaded config.
     */
    private static List<String> drawn(ExampleHost host) {
        return GameDir.at(host.render(), "0 0 0");
    }

    /**
     * Quad number copy is quad copy - 1's vertices in reverse order, with the vertex element at
     * mirrored (4 U, 5 V, -1 none) reversed within the quad's own range.
     */
    private static void assertBackface(ExampleHost host, int copy, int mirrored) {
        BlockState glass = Blocks.GLASS.defaultBlockState();
        BakedModel model = host.minecraft.getBlockRenderer().getBlockModel(glass);
        // A null side asks for the quads with no cullface. The test model gives none a cullface,
        // so every face and its copy come back in this one list.
        List<BakedQuad> quads = model.getQuads(glass, null, RandomSource.create(42L), model.getModelData(host, new BlockPos(0, 0, 0), glass, ModelData.EMPTY), null);
        int[] front = quads.get(copy - 1).getVertices();
        int[] back = quads.get(copy).getVertices();
        // Range of the mirrored element over the front quad's four vertices. With mirrored -1 the
        // loop does nothing.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < 4 && mirrored >= 0; i++) {
            // Each vertex is eight ints, with u at element 4 and v at element 5, stored as float
            // bits.
            min = Math.min(min, Float.intBitsToFloat(front[i * 8 + mirrored]));
            max = Math.max(max, Float.intBitsToFloat(front[i * 8 + mirrored]));
        }
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 8; k++) {
                // Back vertex i is front vertex 3 - i. The reversed winding makes the copy face
                // the other way.
                int f = front[(3 - i) * 8 + k];
                // Mirrored within the quad's range: over u 0 to 0.5, a u of 0.1 becomes 0.4.
                // Floats are compared with a tolerance, the other ints exactly.
                if (k == mirrored) assertEquals(min + max - Float.intBitsToFloat(f), Float.intBitsToFloat(back[i * 8 + k]), 1e-6F);
                else assertEquals(f, back[i * 8 + k]);
            }
        }
    }

    @Test
    void fakeCullBlocksGetMirroredBackfaces() throws Exception {
        // The uv is in sixteenths: u 0 to 8 and v 0 to 4 become 0 to 0.5 and 0 to 0.25 of the
        // sprite.
        String uv = "{\"uv\": [0, 0, 8, 4], \"texture\": \"#all\"}";
        GameDir game = new GameDir(dir).world("0 0 0 minecraft:glass")
                .asset("p", "minecraft/models/block/glass.json", "{\"textures\": {\"all\": \"minecraft:block/glass\"}, \"elements\": ["
                        + "{\"from\": [0, 0, 0], \"to\": [16, 16, 16], \"faces\": {\"up\": " + uv + ", \"north\": " + uv + "}},"
                        + "{\"from\": [0, 8, 0], \"to\": [2, 8, 16], \"faces\": {\"up\": " + uv + "}}]}")
                .asset("p", "t/rule_tiles/north.json", "{\"type\": \"DECAL\", \"texture\": \"t:block/decal\", \"target_blocks\": [\"minecraft:glass\"], \"faces\": [\"north\"]}")
                .png("p", "t/textures/block/decal.png", 96, 96, (x, y) -> x / 16 == 3 && y / 16 == 2 ? 0xFF204080 : 0)
                .config("enable_fake_cull_blocks = true");
        ExampleHost host = game.start();
        // Each copy keeps its quad's UV range, the rule tile's copy (tile 15: column 3, row 2) its tile.
        String glass = "none minecraft:block/glass 0.000,0.000-0.500,0.250 ";
        // Tile 15 spans u 0.5 to 0.667 and v 0.333 to 0.5. The quad's uv takes half its width and
        // a quarter of its height, ending at 0.583 and 0.375.
        String tile = "none t:block/decal 0.500,0.333-0.583,0.375 ";
        // Each quad is followed by its copy, named by the opposite side. The north glass face
        // shows only as the decal.
        assertEquals(List.of(glass + "up", glass + "down", tile + "north", tile + "south", glass + "up", glass + "down"), drawn(host));
        // Quads 1, 3 and 5 are copies of 0, 2 and 4. By default the up and down copies mirror v,
        // and the north copy mirrors u.
        assertBackface(host, 1, 5);
        assertBackface(host, 3, 4);
        assertBackface(host, 5, 5);

        // Fake culling is given again because config rewrites the whole file.
        game.config("enable_fake_cull_blocks = true", "relative_position_blocks = [\"minecraft:glass\"]");
        host.reloadConfig();
        assertBackface(host, 1, 5); // the top face's centre lies above the block centre
        assertBackface(host, 5, 4); // the thin strip's centre lies to the west

        // With glass no longer listed, the copy keeps u and v unchanged and only reverses the
        // vertex order.
        game.config("enable_fake_cull_blocks = true", "invert_backface_blocks = []");
        host.reloadConfig();
        assertBackface(host, 3, -1);
    }
}
