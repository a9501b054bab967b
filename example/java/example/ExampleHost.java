// The example host: plays Minecraft with NeoForge's part for the mod on a game directory, through the stand-in in stubs/.
package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Implements BlockAndTintGetter so the host itself is the level that models and culling query: the
 * world map is sparse, and every position missing from it reads as air.
 */
public final class ExampleHost implements BlockAndTintGetter {
    /**
     * The null entry comes first and asks the model for its quads not tied to a side, which are
     * never culled; the six directions follow, and this order sets the order of each block's
     * output lines.
     */
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * A fixed seed makes random-dependent model choices repeat from run to run, given the same
     * start and commands; the one source is shared, so its state carries over between renders.
     */
    private static final RandomSource RANDOM = RandomSource.create(42L);
    private final Path gameDirectory;
    /**
     * Insertion order keeps the render output in world.txt order; a repeated position keeps its
     * first place in the order but takes the later line's state.
     */
    private final Map<BlockPos, BlockState> world = new LinkedHashMap<>();
    /**
     * Public so main and the tests can reach the level renderer's redraw flag, the block renderer
     * and the reload listeners.
     */
    public final Minecraft minecraft;

    /** Starts the client on a game directory: mods, config, resources, world and tags, in the host's order. */
    public ExampleHost(Path gameDirectory) throws Exception {
        this.gameDirectory = gameDirectory;
        // Block bootstrap runs before anything looks up or binds blocks.
        Blocks.bootstrap();
        BuiltInRegistries.BLOCK.bindTags(Map.of()); // no world joined yet: no tags bound
        minecraft = new Minecraft(gameDirectory);
        // Mods come first: loadMods builds the ModList that loadConfigs walks, and the mod
        // constructors are what register the configs.
        loadMods();
        // Loading events go out before any resource reload, so listeners and model code in the
        // reload already see the file values.
        loadConfigs(ModConfigEvent.Loading::new);
        // Listeners must be registered before the first reloadResourcePacks, or they would miss
        // that reload.
        ModLoader.postEvent(new RegisterClientReloadListenersEvent(minecraft.getReloadListeners()));
        // This first reload, and with it any model baking, runs before bindTags, so at that point
        // no block tags are bound.
        minecraft.reloadResourcePacks();
        // world.txt is optional; without it the world is empty and render returns no lines.
        loadWorld(gameDirectory.resolve("world.txt"));
        // Tags are bound last, as on joining a world; the event this posts can mark the world for
        // redraw, which main clears before its first render.
        bindTags();
    }

    /** Each class-path root holding META-INF/neoforge.mods.toml is a mod file: its @Mod classes are constructed and its subscribers registered. */
    private void loadMods() throws Exception {
        // Resources are looked up through the context class loader, so every class-path root
        // holding the toml is found.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<IModFileInfo> files = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            // Two getParent calls step from the toml past META-INF to the root, e.g.
            // build/classes/META-INF/neoforge.mods.toml gives build/classes.
            Path root = Path.of(url.toURI()).getParent().getParent();
            // findResource joins its parts with "/" under the root; with no parts the joined
            // string is empty and resolve("") returns the root itself, which bindTags relies on.
            IModFile file = parts -> root.resolve(String.join("/", parts));
            files.add(() -> file);
            // try-with-resources closes the directory walk's open handles.
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.filter(p -> p.toString().endsWith(".class")).toList()) {
                    // The relative path becomes a binary name: com/ts/assembly/TsAssemblyMod.class
                    // gives com.ts.assembly.TsAssemblyMod once the suffix is cut on the next line.
                    String name = root.relativize(path).toString().replace(File.separatorChar, '.');
                    // Passing false loads each class without running its static initialisers, so
                    // scanning alone runs no mod code.
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
        }
        // Keyed by mod id: a second client @Mod class with the same id replaces the first
        // container but keeps its place in the order.
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            // Only classes whose @Mod dist list includes CLIENT get a container; the rest are
            // neither constructed nor given mod-bus subscribers.
            if (mod != null && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) containers.put(mod.value(), new ModContainer(mod.value()));
        }
        // The ModList exists before any subscriber or constructor runs, with the mods in discovery
        // order.
        ModList.of(files, List.copyOf(containers.values()));
        // Subscribers are wired before any @Mod constructor runs, so a constructor's mod-bus
        // events already reach them.
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
            ModContainer container = containers.get(subscriber.modid());
            // Registering the class subscribes its static handlers; GAME subscribers go to the
            // global bus whatever their modid, MOD subscribers to their mod's bus, and a MOD
            // subscriber whose modid has no container is skipped.
            if (subscriber.bus() == EventBusSubscriber.Bus.GAME) NeoForge.EVENT_BUS.register(type);
            else if (container != null) container.getEventBus().register(type);
        }
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !containers.containsKey(mod.value())) continue;
            ModContainer container = containers.get(mod.value());
            // The class needs at least one public constructor; only the first one reflection
            // returns is used.
            Constructor<?> constructor = type.getConstructors()[0];
            // Each parameter is filled by its type: IEventBus gets the mod's bus, ModContainer the
            // container, Dist gets CLIENT, and any other type gets null;
            // TsAssemblyMod(ModContainer), for example, receives its own container.
            Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                    .map(p -> p == IEventBus.class ? container.getEventBus() : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null)
                    .toArray();
            constructor.newInstance(arguments);
        }
    }

    /**
     * For each mod in sorted order, each config is read from the config folder and then its event
     * goes to that mod's bus, so handlers see the new values; the function builds either a Loading
     * or a Reloading event.
     */
    private void loadConfigs(Function<ModConfig, ModConfigEvent> event) {
        for (ModContainer mod : ModList.get().getSortedMods()) {
            for (ModConfig config : mod.getConfigs()) {
                config.load(gameDirectory.resolve("config"));
                mod.getEventBus().post(event.apply(config));
            }
        }
    }

    /** One block a line: "x y z id[prop=value,...]"; '#' starts a comment. */
    private void loadWorld(Path file) throws Exception {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Everything from the first '#' is dropped, so comment lines and blank lines trim to
            // empty and are skipped.
            String text = line.replaceAll("#.*", "").trim();
            if (text.isEmpty()) continue;
            // A limit of 4 keeps the block text whole: "1 2 3 minecraft:oak_door[half=upper,
            // open=true]" leaves the space inside the brackets in parts[3]; a line with fewer than
            // four fields throws.
            String[] parts = text.split("\\s+", 4);
            // Splitting on either bracket gives ["minecraft:oak_door", "half=upper,open=true"];
            // split drops the trailing empty string, and text with no brackets gives a single
            // element.
            String[] idAndProperties = parts[3].split("[\\[\\]]");
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(idAndProperties[0]));
            if (block == null) throw new IllegalArgumentException("Unknown block in " + file + ": " + line);
            BlockState state = block.defaultBlockState();
            if (idAndProperties.length > 1) {
                for (String pair : idAndProperties[1].split(",")) {
                    String[] nameAndValue = pair.split("=", 2);
                    Property<?> property = block.getStateDefinition().getProperty(nameAndValue[0].trim());
                    // A property the block does not have, or a pair without '=', stops the load
                    // with the offending line in the message.
                    if (property == null || nameAndValue.length < 2) throw new IllegalArgumentException("Bad property in " + file + ": " + line);
                    state = withValue(state, property, nameAndValue[1].trim());
                }
            }
            // Coordinates must be integers, or parseInt throws; a later line for the same position
            // overwrites the state.
            world.put(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])), state);
        }
    }

    /**
     * The type parameter ties the parsed value to the property's own type, which a Property<?>
     * could not pass to setValue; an unparsable value throws.
     */
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for " + property)));
    }

    /** Binds the block tags of the vanilla data and the mod files, as joining a world does, and tells the mods. */
    public void bindTags() {
        // The vanilla data pack comes first, then each mod file's root as a path pack.
        List<PackResources> dataPacks = new ArrayList<>(List.of(ServerPacksSource.createVanillaPackSource()));
        // findResource() with no parts returns the mod file's root.
        ModList.get().getModFiles().forEach(info -> dataPacks.add(new PathPackResources("mod", info.getFile().findResource())));
        TagLoader.bindBlockTags(dataPacks);
        // The cause is the one a joining client gets; ExampleHostTest shows the mod redraws on
        // this cause and ignores SERVER_DATA_LOAD.
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED));
    }

    /**
     * Reruns the resource reload, including the registered listeners and model baking, for example
     * after changing config rules that affect models.
     */
    public void reload() {
        minecraft.reloadResourcePacks();
    }

    /**
     * Rereads every config file and posts Reloading events; no resources are reloaded here.
     */
    public void reloadConfig() {
        loadConfigs(ModConfigEvent.Reloading::new);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // The host answers for models and for culling in render, so blocks not listed count as
        // air, which is never a solid render.
        return world.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Draws every block as the chunk renderer does; one line a quad: position, side, sprite, UV range within it, facing. */
    public List<String> render() {
        List<String> lines = new ArrayList<>();
        world.forEach((pos, state) -> {
            // A state with no model adds no lines.
            BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
            if (model == null) return;
            // The host is passed as the level, so models read neighbours from the same world map.
            ModelData data = model.getModelData(this, pos, state, ModelData.EMPTY);
            for (Direction side : SIDES) {
                // A side is dropped when the block next to it renders solid, e.g. two stone blocks
                // side by side each skip their shared face; side-less quads are always kept.
                if (side != null && getBlockState(pos.relative(side)).isSolidRender(this, pos.relative(side))) continue;
                // A null render type is passed and whatever list comes back is printed in full.
                for (BakedQuad quad : model.getQuads(state, side, RANDOM, data, null)) {
                    lines.add(describe(pos, side, quad));
                }
            }
        });
        return lines;
    }

    /**
     * Builds one output line: x y z, side (or "none"), sprite name, UV range and facing; the tests
     * read field 4, the sprite.
     */
    private static String describe(BlockPos pos, Direction side, BakedQuad quad) {
        TextureAtlasSprite sprite = quad.getSprite();
        int[] v = quad.getVertices();
        float[] uv = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] normal = new float[3];
        for (int i = 0; i < 4; i++) {
            // Each vertex spans 8 ints with U and V at 4 and 5; U is made relative to the sprite,
            // e.g. U0 0.5, U1 0.75 and u 0.625 give 0.5, so the printed range runs from 0 to 1
            // across the sprite.
            float u = (Float.intBitsToFloat(v[i * 8 + 4]) - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
            float w = (Float.intBitsToFloat(v[i * 8 + 5]) - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
            uv[0] = Math.min(uv[0], u);
            uv[1] = Math.min(uv[1], w);
            uv[2] = Math.max(uv[2], u);
            uv[3] = Math.max(uv[3], w);
            // The edge from vertex i to the next, wrapping 3 back to 0, feeds Newell's method:
            // each normal component sums (b_i - b_j)(c_i + c_j) over the other two axes.
            int j = (i + 1) % 4;
            for (int a = 0; a < 3; a++) {
                int b = (a + 1) % 3, c = (a + 2) % 3;
                // For a unit face lying at y = 1 the x and z sums cancel and y sums to plus or
                // minus 2, twice the area, with its sign set by the winding.
                normal[a] += (Float.intBitsToFloat(v[i * 8 + b]) - Float.intBitsToFloat(v[j * 8 + b]))
                        * (Float.intBitsToFloat(v[i * 8 + c]) + Float.intBitsToFloat(v[j * 8 + c]));
            }
        }
        // The component with the largest magnitude picks the axis, ties going to x, then y; a zero
        // normal gives x.
        int axis = Math.abs(normal[0]) >= Math.abs(normal[1]) && Math.abs(normal[0]) >= Math.abs(normal[2]) ? 0 : Math.abs(normal[1]) >= Math.abs(normal[2]) ? 1 : 2;
        // A negative component picks the first of each pair (west, down, north) and a positive one
        // the second; a zero normal ends on west.
        Direction facing = new Direction[][]{{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}}[axis][normal[axis] > 0 ? 1 : 0];
        // Locale.ROOT keeps '.' as the decimal mark, so the output does not change with the
        // machine's locale.
        return String.format(Locale.ROOT, "%d %d %d %s %s %.3f,%.3f-%.3f,%.3f %s", pos.getX(), pos.getY(), pos.getZ(),
                side == null ? "none" : side, sprite.contents().name(), uv[0], uv[1], uv[2], uv[3], facing);
    }

    /** Starts on the game directory given (example/run by default), draws, then reads render, reload and config from standard input. */
    public static void main(String[] args) throws Exception {
        // With no argument the host starts on example/run, relative to the working directory.
        ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "example/run"));
        // Clears any redraw requested during start-up, since the full render follows; otherwise
        // the first command would print everything again.
        host.minecraft.levelRenderer.takeAllChanged();
        host.render().forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Commands are read until end of input; each line is trimmed first.
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim();
            switch (command) {
                // Both do nothing here: "render" prints below, and an empty line prints only if a
                // redraw is pending.
                case "render", "" -> { }
                case "reload" -> host.reload();
                case "config" -> host.reloadConfig();
                // Unknown commands go to standard error, so standard output carries only quad
                // lines.
                default -> System.err.println("Unknown command: " + command + " (render, reload, config)");
            }
            // Non-short-circuit, so a pending redraw is always taken.
            if (command.equals("render") | host.minecraft.levelRenderer.takeAllChanged()) {
                // When a render command and a pending redraw coincide, the world is still printed
                // only once.
                host.render().forEach(System.out::println);
            }
        }
    }
}
