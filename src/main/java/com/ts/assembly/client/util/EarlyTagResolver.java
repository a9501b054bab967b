/*
 * Builds an in-memory map from block tags to blocks by reading tag JSON directly, apart from the
 * game's own tag loading. init must run first. It clears both maps, walks each mod file's data
 * folder under tags/blocks and tags/block, then reads the vanilla data pack under tags/block.
 * Direct block entries go into one map and '#' tag references into another, and the references are
 * then merged into their parent tags. contains and getTagsFor only read the merged block map, and
 * a file or pack that throws is skipped without stopping the scan.
 */
package com.ts.assembly.client.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ts.assembly.TsAssemblyMod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * 早期方块标签解析器
 * 解析各 Mod 的 /data/{namespace}/tags/blocks（或 block）/**.json 以及原版资源包中的方块标签
 */
public class EarlyTagResolver {
    private static final Gson GSON = new Gson();
    
    // 存储解析好的标签 -> 方块列表（线程安全）
    private static final Map<TagKey<Block>, Set<Block>> EARLY_TAG_MAP = new ConcurrentHashMap<>();
    
    // 存储嵌套标签引用（父标签 -> 子标签）
    private static final Map<TagKey<Block>, Set<TagKey<Block>>> NESTED_TAG_MAP = new ConcurrentHashMap<>();

    /**
     * 初始化并预扫描所有本地 JSON 标签定义。
     */
    public static synchronized void init() {
        // Clearing first means a repeated call rebuilds both maps from scratch instead of adding
        // to old entries.
        EARLY_TAG_MAP.clear();
        NESTED_TAG_MAP.clear();

        // 扫描所有 Mod 文件的 data 目录
        for (IModFileInfo modInfo : ModList.get().getModFiles()) {
            try {
                // A mod file with no data directory is skipped, and any exception for one mod file
                // is ignored so the loop moves on.
                Path dataDir = modInfo.getFile().findResource("data");
                if (dataDir != null && Files.exists(dataDir) && Files.isDirectory(dataDir)) {
                    scanDataRoot(dataDir);
                }
            } catch (Exception ignored) {}
        }
        
        // 扫描原版资源包以获取原版方块标签 (如 minecraft:mineable/pickaxe)
        try {
            // Only the minecraft namespace is listed here, read from the built-in pack rather than
            // from folders on disk.
            VanillaPackResources vanillaPack = ServerPacksSource.createVanillaPackSource();
            vanillaPack.listResources(PackType.SERVER_DATA, "minecraft", "tags/block", (loc, ioSupplier) -> {
                try (InputStream is = ioSupplier.get()) {
                    parseTagStream(loc, is);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
        
        // 深度解析嵌套的标签关联
        resolveNestedTags();
        // The logged count is the number of tag keys in the block map after nesting, which
        // includes parents that were created empty.
        TsAssemblyMod.LOGGER.info("[TsAssembly] EarlyTagResolver initialized: loaded {} tag definitions before ModelBake.", EARLY_TAG_MAP.size());
    }
    
    private static void scanDataRoot(Path dataDir) {
        // Each subdirectory of data is treated as a namespace, and both folder spellings are
        // scanned into the same tag keys.
        try (Stream<Path> namespaces = Files.list(dataDir)) {
            namespaces.filter(Files::isDirectory)
                .forEach((nsPath) -> {
                    String namespace = nsPath.getFileName().toString();
                    scanTagDir(namespace, nsPath.resolve("tags/blocks"));
                    scanTagDir(namespace, nsPath.resolve("tags/block"));
                });
        } catch (Exception ignored) {}
    }

    private static void scanTagDir(String namespace, Path tagDir) {
        if (!Files.exists(tagDir) || !Files.isDirectory(tagDir)) return;
        
        try (Stream<Path> files = Files.walk(tagDir)) {
            // Subfolders are walked recursively, and the path below the tag folder minus '.json'
            // becomes the tag path, so data/foo/tags/block/ores/iron.json yields foo:ores/iron.
            files.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                 .forEach((file) -> {
                     // 计算文件相对于标签目录的路径
                     String relative = tagDir.relativize(file).toString().replace('\\', '/');
                     // Drops the five characters of '.json'; backslashes were already turned into
                     // slashes, so Windows paths still give valid tag paths.
                     String tagPath = relative.substring(0, relative.length() - 5);
                     ResourceLocation tagLoc = ResourceLocation.fromNamespaceAndPath(namespace, tagPath);
                     TagKey<Block> tagKey = TagKey.create(Registries.BLOCK, tagLoc);
                     
                     // A failure in one file skips only that file.
                     try (InputStream is = Files.newInputStream(file)) {
                         parseTagJson(tagKey, is);
                     } catch (Exception ignored) {}
                 });
        } catch (Exception ignored) {}
    }

    private static void parseTagStream(ResourceLocation fileLoc, InputStream is) {
        // fileLoc 路径格式: tags/block/xxx/xxx.json
        String path = fileLoc.getPath();
        // Resources not ending in .json are ignored.
        if (!path.endsWith(".json")) return;
        
        // Trace: tags/block/mineable/pickaxe.json becomes block/mineable/pickaxe.json, then
        // mineable/pickaxe.json, then mineable/pickaxe once the extension is cut.
        String tagPath = path.substring(path.indexOf('/') + 1); // 去掉首段目录
        if (tagPath.startsWith("block/")) tagPath = tagPath.substring(6);
        else if (tagPath.startsWith("blocks/")) tagPath = tagPath.substring(7);
        
        tagPath = tagPath.substring(0, tagPath.length() - 5);
        ResourceLocation tagLoc = ResourceLocation.fromNamespaceAndPath(fileLoc.getNamespace(), tagPath);
        TagKey<Block> tagKey = TagKey.create(Registries.BLOCK, tagLoc);
        
        parseTagJson(tagKey, is);
    }

    private static void parseTagJson(TagKey<Block> tagKey, InputStream is) {
        try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            // A file without a values array adds nothing; a malformed element throws and drops the
            // rest of that file, but entries already added stay.
            if (json == null || !json.has("values")) return;

            JsonArray values = json.getAsJsonArray("values");
            for (JsonElement valElem : values) {
                // An entry is either a plain id string or an object whose id field holds the id.
                String entryId = valElem.isJsonObject() ? valElem.getAsJsonObject().get("id").getAsString() : valElem.getAsString();
                if (entryId.startsWith("#")) {
                    // 嵌套标签
                    ResourceLocation subTagLoc = ResourceLocation.tryParse(entryId.substring(1));
                    if (subTagLoc != null) {
                        // References are stored by key only; whether the child tag has any blocks
                        // matters only when nesting is resolved.
                        NESTED_TAG_MAP.computeIfAbsent(tagKey, k -> new HashSet<>()).add(TagKey.create(Registries.BLOCK, subTagLoc));
                    }
                } else {
                    // 直接方块 ID
                    ResourceLocation bLoc = ResourceLocation.tryParse(entryId);
                    // Ids that are not registered blocks are dropped, so entries naming absent
                    // blocks add nothing.
                    if (bLoc != null && BuiltInRegistries.BLOCK.containsKey(bLoc)) {
                        Block b = BuiltInRegistries.BLOCK.get(bLoc);
                        if (b != null) {
                            EARLY_TAG_MAP.computeIfAbsent(tagKey, k -> new HashSet<>()).add(b);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Repeats passes until one adds no block, up to eight passes. Each pass copies every child's
     * current blocks into its parent, so chains of references flatten over successive passes, and
     * cycles still stop once nothing new is added.
     */
    private static void resolveNestedTags() {
        boolean changed = true;
        int depth = 0;
        while (changed && depth++ < 8) { // 深度上限 8 层
            changed = false;
            for (var entry : NESTED_TAG_MAP.entrySet()) {
                TagKey<Block> parentTag = entry.getKey();
                // The parent gets an entry even if no child contributes, so it appears in the map
                // as an empty tag.
                Set<Block> parentBlocks = EARLY_TAG_MAP.computeIfAbsent(parentTag, k -> new HashSet<>());
                
                for (TagKey<Block> childTag : entry.getValue()) {
                    Set<Block> childBlocks = EARLY_TAG_MAP.get(childTag);
                    // A child with no blocks yet is skipped in this pass and may contribute in a
                    // later one.
                    if (childBlocks != null && !childBlocks.isEmpty()) {
                        if (parentBlocks.addAll(childBlocks)) {
                            changed = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验方块是否在指定的标签内
     */
    public static boolean contains(TagKey<Block> tagKey, Block block) {
        // An unknown tag answers false.
        Set<Block> blocks = EARLY_TAG_MAP.get(tagKey);
        return blocks != null && blocks.contains(block);
    }

    /**
     * 获取方块涉及的所有标签
     */
    public static Set<TagKey<Block>> getTagsFor(Block block) {
        // Scans every tag, so the cost grows with the number of tags; a new set is returned on
        // each call and is empty when the block is in no tag.
        Set<TagKey<Block>> set = new HashSet<>();
        EARLY_TAG_MAP.forEach((tag, blocks) -> {
            if (blocks.contains(block)) {
                set.add(tag);
            }
        });
        return set;
    }
}
