// Stand-in for NeoForge's ModConfig: a registered spec and its file, read as TOML by night-config.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModConfig.class);
    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.fileName = container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /** Reads the file into the spec; a missing or unreadable file leaves every value at its default. */
    public void load(Path configDirectory) {
        Path file = configDirectory.resolve(fileName);
        Config data = Config.inMemory();
        // A missing file is not created, unlike NeoForge, which writes one with defaults.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                data = new TomlParser().parse(reader);
            } catch (Exception e) {
                LOGGER.error("Failed to read config file {}, using defaults", file, e);
            }
        }
        spec.acceptConfig(data);
    }

    public enum Type { COMMON, CLIENT, SERVER }
}
