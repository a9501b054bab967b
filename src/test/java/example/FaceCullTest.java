package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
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

    @TempDir
    Path dir;

    private static Set<String> sides(List<String> drawn, String position) {
        return GameDir.at(drawn, position).stream().map(l -> l.split(" ")[0]).collect(Collectors.toSet());
    }

    @Test
    void hiddenFacesAreCulled() throws Exception {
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
        assertTrue(sides(drawn, "10 0 0").contains("east"));
        // Between two leaves.
        assertFalse(sides(drawn, "20 0 0").contains("east"));
        assertFalse(sides(drawn, "21 0 0").contains("west"));

        game.config("cull_facing_incomplete_blocks = true");
        host.reloadConfig();
        assertFalse(sides(host.render(), "10 0 0").contains("east"), "any non-air neighbour culls");
    }

    private static List<String> drawn(ExampleHost host) {
        return GameDir.at(host.render(), "0 0 0");
    }

    @Test
    void fakeCullBlocksGetMirroredBackfaces() throws Exception {
        String uv = "{\"uv\": [0, 0, 8, 4], \"texture\": \"#all\"}";
        GameDir game = new GameDir(dir).world("0 0 0 minecraft:glass")
                .asset("p", "minecraft/models/block/glass.json", "{\"textures\": {\"all\": \"minecraft:block/glass\"}, \"elements\": ["
                        + "{\"from\": [0, 0, 0], \"to\": [16, 16, 16], \"faces\": {\"up\": " + uv + ", \"north\": " + uv + "}},"
                        + "{\"from\": [0, 8, 0], \"to\": [2, 8, 16], \"faces\": {\"up\": " + uv + "}}]}")
                .config("enable_fake_cull_blocks = true");
        ExampleHost host = game.start();
        String glass = "none minecraft:block/glass ";
        assertEquals(List.of(glass + "0.000,0.000-0.500,0.250 up", glass + "0.000,0.750-0.500,1.000 down",
                glass + "0.000,0.000-0.500,0.250 north", glass + "0.500,0.000-1.000,0.250 south",
                glass + "0.000,0.000-0.500,0.250 up", glass + "0.000,0.750-0.500,1.000 down"), drawn(host));

        game.config("enable_fake_cull_blocks = true", "relative_position_blocks = [\"minecraft:glass\"]");
        host.reloadConfig();
        assertEquals(glass + "0.000,0.750-0.500,1.000 down", drawn(host).get(1), "the top face's centre lies above the block centre");
        assertEquals(glass + "0.500,0.000-1.000,0.250 down", drawn(host).get(5), "the thin strip's centre lies to the west");

        game.config("enable_fake_cull_blocks = true", "invert_backface_blocks = []");
        host.reloadConfig();
        assertEquals(glass + "0.000,0.000-0.500,0.250 south", drawn(host).get(3));
    }
}
