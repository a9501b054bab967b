// Stand-in for Minecraft's PackRepository: the built-in pack, then every folder or .zip in resourcepacks/ by name, all enabled.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

public class PackRepository {
    private final Path directory;
    private List<PackResources> selected = List.of();

    public PackRepository(Path directory) {
        this.directory = directory;
        reload();
    }

    public void reload() {
        List<PackResources> packs = new ArrayList<>(List.of(ServerPacksSource.createVanillaPackSource()));
        if (Files.isDirectory(directory)) {
            try (Stream<Path> entries = Files.list(directory)) {
                for (Path entry : entries.sorted().toList()) {
                    String id = "file/" + entry.getFileName();
                    if (Files.isDirectory(entry)) {
                        packs.add(new PathPackResources(id, entry));
                    } else if (entry.toString().endsWith(".zip")) {
                        packs.add(new PathPackResources(id, FileSystems.newFileSystem(entry).getPath("/")));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        selected = List.copyOf(packs);
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(PackResources::packId).toList();
    }

    /** Lowest priority first. */
    public List<PackResources> openAllSelected() {
        // This returns the same pack objects on every call, unlike Minecraft, which opens each
        // selected pack anew.
        return selected;
    }
}
