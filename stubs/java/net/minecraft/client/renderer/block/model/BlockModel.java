// Stand-in for Minecraft's BlockModel: parent, textures and cuboid elements from model JSON, baked into quads.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

public class BlockModel implements UnbakedModel {
    /** For each face: the axis and sign of its outward normal, of "right" and of "up" as seen from outside. */
    private static final int[][] FACE_AXES = {
            {1, -1, 0, 1, 2, 1}, {1, 1, 0, 1, 2, -1}, {2, -1, 0, -1, 1, 1},
            {2, 1, 0, 1, 1, 1}, {0, -1, 2, 1, 1, 1}, {0, 1, 2, -1, 1, 1}};
    /** Corners top-left, bottom-left, bottom-right, top-right: counter-clockwise seen from the front. */
    private static final int[][] CORNERS = {{-1, 1}, {-1, -1}, {1, -1}, {1, 1}};

    private final ResourceLocation parentLocation;
    private final Map<String, String> textures = new HashMap<>();
    private final JsonArray elements;
    private BlockModel parent;

    private BlockModel(JsonObject json) {
        parentLocation = json.has("parent") ? ResourceLocation.parse(json.get("parent").getAsString()) : null;
        if (json.has("textures")) {
            json.getAsJsonObject("textures").entrySet().forEach(e -> textures.put(e.getKey(), e.getValue().getAsString()));
        }
        elements = json.has("elements") ? json.getAsJsonArray("elements") : null;
    }

    public static BlockModel fromStream(Reader reader) {
        return new BlockModel(JsonParser.parseReader(reader).getAsJsonObject());
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> resolver) {
        if (parentLocation != null && parent == null && resolver.apply(parentLocation) instanceof BlockModel model) {
            parent = model;
        }
    }

    private String findTexture(String name) {
        String value = textures.get(name);
        return value != null || parent == null ? value : parent.findTexture(name);
    }

    /** Follows "#name" references through this model and its parents to a texture id. */
    private Material material(String reference) {
        String value = reference;
        for (int depth = 0; value != null && value.startsWith("#") && depth < 16; depth++) {
            value = findTexture(value.substring(1));
        }
        ResourceLocation texture = value == null || value.startsWith("#") ? MissingTextureAtlasSprite.getLocation() : ResourceLocation.parse(value);
        return new Material(InventoryMenu.BLOCK_ATLAS, texture);
    }

    private JsonArray findElements() {
        return elements != null || parent == null ? elements : parent.findElements();
    }

    /**
     * The ModelState and baker are ignored in this stub, and so are element and face rotations,
     * unlike Minecraft's BlockModel, which turns faces, UVs and cull faces by the state's rotation
     * and bakes rotated elements.
     */
    @Override
    public BakedModel bake(ModelBaker baker, Function<Material, TextureAtlasSprite> sprites, ModelState state) {
        SimpleBakedModel model = new SimpleBakedModel(sprites.apply(material("#particle")));
        JsonArray found = findElements();
        if (found == null) return model;
        for (JsonElement element : found) {
            JsonObject json = element.getAsJsonObject();
            // No range check on from and to here, unlike Minecraft, which rejects element
            // coordinates outside -16 to 32 when it reads model JSON.
            float[] from = floats(json.getAsJsonArray("from"));
            float[] to = floats(json.getAsJsonArray("to"));
            for (Map.Entry<String, JsonElement> face : json.getAsJsonObject("faces").entrySet()) {
                Direction direction = Direction.valueOf(face.getKey().toUpperCase(Locale.ROOT));
                JsonObject faceJson = face.getValue().getAsJsonObject();
                TextureAtlasSprite sprite = sprites.apply(material(faceJson.get("texture").getAsString()));
                Direction cullFace = faceJson.has("cullface") ? Direction.valueOf(faceJson.get("cullface").getAsString().toUpperCase(Locale.ROOT)) : null;
                int tint = faceJson.has("tintindex") ? faceJson.get("tintindex").getAsInt() : -1;
                boolean shade = !json.has("shade") || json.get("shade").getAsBoolean();
                float[] uv = faceJson.has("uv") ? floats(faceJson.getAsJsonArray("uv")) : defaultUv(direction, from, to);
                model.addQuad(cullFace, new BakedQuad(vertices(direction, from, to, uv, sprite), tint, direction, sprite, shade));
            }
        }
        return model;
    }

    private static float[] floats(JsonArray array) {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsFloat();
        return values;
    }

    /** The face's own rectangle, as the host maps it when a face gives no uv. */
    private static float[] defaultUv(Direction direction, float[] from, float[] to) {
        int[] axes = FACE_AXES[direction.ordinal()];
        int right = axes[2], up = axes[4];
        float u0 = axes[3] > 0 ? from[right] : 16 - to[right];
        float u1 = axes[3] > 0 ? to[right] : 16 - from[right];
        float v0 = axes[5] > 0 ? 16 - to[up] : from[up];
        float v1 = axes[5] > 0 ? 16 - from[up] : to[up];
        return new float[]{u0, v0, u1, v1};
    }

    private static int[] vertices(Direction direction, float[] from, float[] to, float[] uv, TextureAtlasSprite sprite) {
        int[] axes = FACE_AXES[direction.ordinal()];
        int normal = (direction.getStepX() * 127 & 0xFF) | (direction.getStepY() * 127 & 0xFF) << 8 | (direction.getStepZ() * 127 & 0xFF) << 16;
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            int[] corner = CORNERS[i];
            float[] pos = new float[3];
            pos[axes[0]] = (axes[1] > 0 ? to : from)[axes[0]] / 16F;
            pos[axes[2]] = (corner[0] * axes[3] > 0 ? to : from)[axes[2]] / 16F;
            pos[axes[4]] = (corner[1] * axes[5] > 0 ? to : from)[axes[4]] / 16F;
            int o = i * 8;
            data[o] = Float.floatToRawIntBits(pos[0]);
            data[o + 1] = Float.floatToRawIntBits(pos[1]);
            data[o + 2] = Float.floatToRawIntBits(pos[2]);
            data[o + 3] = -1;
            data[o + 4] = Float.floatToRawIntBits(sprite.getU((corner[0] < 0 ? uv[0] : uv[2]) / 16F));
            data[o + 5] = Float.floatToRawIntBits(sprite.getV((corner[1] > 0 ? uv[1] : uv[3]) / 16F));
            data[o + 7] = normal;
        }
        return data;
    }
}
