package example;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

/** A game directory a test writes: config, resource packs and world, then the example host started on it. */
final class GameDir {
    final Path root;

    GameDir(Path root) {
        this.root = root;
    }

    /**
     * Rewrites the whole file under one [rendering] table, so each call drops the settings of the
     * one before.
     */
    GameDir config(String... lines) throws IOException {
        return write(root.resolve("config/tsassembly-client.toml"), "[rendering]\n" + String.join("\n", lines));
    }

    /**
     * One block per line, as "x y z block". Each call replaces the whole world.
     */
    GameDir world(String... lines) throws IOException {
        return write(root.resolve("world.txt"), String.join("\n", lines));
    }

    /** A file in resourcepacks/PACK/assets/PATH. */
    GameDir asset(String pack, String path, String content) throws IOException {
        return write(root.resolve("resourcepacks").resolve(pack).resolve("assets").resolve(path), content);
    }

    /** A PNG of w x h pixels, ARGB given per pixel, in resourcepacks/PACK/assets/PATH. */
    GameDir png(String pack, String path, int w, int h, IntBinaryOperator argb) throws IOException {
        // TYPE_INT_ARGB keeps alpha, so a pixel value of 0 stays fully transparent.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) image.setRGB(x, y, argb.applyAsInt(x, y));
        }
        Path file = root.resolve("resourcepacks").resolve(pack).resolve("assets").resolve(path);
        // ImageIO only writes into a folder that already exists.
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return this;
    }

    private GameDir write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return this;
    }

    ExampleHost start() throws Exception {
        return new ExampleHost(root);
    }

    /** The drawn lines of the block at "x y z ", without that prefix. */
    static List<String> at(List<String> lines, String position) {
        // The space after the position stops "5 0 1" from also taking the lines of "5 0 10".
        return lines.stream().filter(l -> l.startsWith(position + " ")).map(l -> l.substring(position.length() + 1)).toList();
    }
}
