// Stand-in for Minecraft's VanillaPackResources: the built-in pack, read from stubs/resources on the class path.
package net.minecraft.server.packs;

import java.net.URISyntaxException;
import java.nio.file.Path;

public class VanillaPackResources extends PathPackResources {
    public VanillaPackResources() {
        super("vanilla", root());
    }

    private static Path root() {
        try {
            return Path.of(VanillaPackResources.class.getResource("/assets/.mcassetsroot").toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
