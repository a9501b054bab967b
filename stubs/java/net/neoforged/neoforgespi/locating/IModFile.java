// Stand-in for NeoForge's IModFile: a mod jar or folder.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... path);
}
