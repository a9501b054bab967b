// Stand-in for NeoForge's ModList: the mod files and mods the loader found.
package net.neoforged.fml;

import java.util.List;
import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static ModList instance = new ModList(List.of(), List.of());
    private final List<IModFileInfo> modFiles;
    private final List<ModContainer> mods;

    private ModList(List<IModFileInfo> modFiles, List<ModContainer> mods) {
        this.modFiles = modFiles;
        this.mods = mods;
    }

    public static ModList of(List<IModFileInfo> modFiles, List<ModContainer> mods) {
        instance = new ModList(List.copyOf(modFiles), List.copyOf(mods));
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }

    /**
     * Mods come back in the order passed to of, not sorted by dependencies as in NeoForge.
     */
    public List<ModContainer> getSortedMods() {
        return mods;
    }
}
