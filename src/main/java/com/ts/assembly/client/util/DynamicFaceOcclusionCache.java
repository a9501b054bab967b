/*
 * Decides, for each block state and face, whether the model covers that face completely with fully
 * opaque texels, and remembers the answer. isFaceSolidAndOpaque builds a key from the state id and
 * face and returns a cached verdict if there is one. Otherwise it runs evaluateFace, which unwraps
 * RuleTile models and collects the quads that face the requested direction and lie on the block
 * boundary. A non-opaque pixel in any such quad's texture region rejects the face; otherwise the
 * quads' projected areas are summed. Only SOLID and TRANSPARENT are stored, and UNREADY answers
 * false without caching, so the face is evaluated again later.
 */
package com.ts.assembly.client.util;

import com.mojang.blaze3d.platform.NativeImage;
import com.ts.assembly.client.model.RuleTileBakedModel;
import com.ts.assembly.mixin.SpriteContentsAccessor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 运行时面遮挡检测缓存。
 *
 * <p>检测逻辑：</p>
 * <ol>
 *   <li>解包 RuleTile 模型 → 获取 vanilla 模型</li>
 *   <li>调用 vanilla getQuads(state, face) 获取面四边形</li>
 *   <li>如果紧贴所请求 face 边界的四边形覆盖整个面且纹理不透明，则该面被遮挡</li>
 * </ol>
 *
 * <p>键编码: ((getStateId(state) << 3) | face.ordinal())</p>
 */
public class DynamicFaceOcclusionCache {

    /**
     * Area tolerance: the summed coverage counts as a full face once it reaches 0.999.
     */
    private static final float EPSILON = 0.001F;

    // 线程本地随机源，用于避免多线程竞争
    private static final ThreadLocal<RandomSource> THREAD_LOCAL_RANDOM = ThreadLocal.withInitial(() -> RandomSource.create(42L));

    // 并发缓存: key = (BlockStateId << 3) | face.ordinal()
    // value = 1 (solid), 2 (transparent)；UNREADY 不缓存
    private static final ConcurrentHashMap<Integer, Byte> CACHE = new ConcurrentHashMap<>();
    /**
     * Only these two bytes are ever stored, and a cached value reads as solid exactly when it
     * equals STATUS_SOLID.
     */
    private static final byte STATUS_SOLID = 1;
    private static final byte STATUS_TRANSPARENT = 2;

    /**
     * The three-way result separates a model or image that is not available yet from a real
     * transparent verdict, so that only final answers reach the cache.
     */
    private enum EvaluationResult {
        SOLID,       // 该面被完整覆盖且所有纹理实心
        TRANSPARENT, // 该面含透光像素或未被完整覆盖
        UNREADY      // 尚未加载完成（渲染器、模型或 sprite 图像不可用）
    }

    /**
     * 清除缓存（在资源重载时调用）
     */
    public static void clear() {
        // Drops every verdict, so each face is evaluated again on its next query.
        CACHE.clear();
    }

    /**
     * 检测方块状态的指定面是否被遮挡
     *
     * @param state 方块状态
     * @param face  面方向
     * @return true 表示该面被完全遮挡
     */
    public static boolean isFaceSolidAndOpaque(BlockState state, Direction face) {
        // Null inputs and air are never solid and are answered without touching the cache.
        if (state == null || state.isAir() || face == null) return false;
        // Door states always report as not occluding, and this answer is not cached either.
        if (state.getBlock() instanceof DoorBlock) return false;

        int stateId = Block.getId(state);
        // A face ordinal runs from 0 to 5 and fits the low three bits; for example, state id 10
        // and NORTH (ordinal 2) give (10 << 3) | 2 = 82.
        int key = (stateId << 3) | face.ordinal();

        // 尝试从缓存获取
        Byte cached = CACHE.get(key);
        if (cached != null) {
            // Any stored value other than STATUS_SOLID means transparent.
            return cached == STATUS_SOLID;
        }

        // 评估
        EvaluationResult result = evaluateFace(state, face);

        // 仅缓存终局性的结果，永远不要缓存加载不完整的模型！
        if (result == EvaluationResult.SOLID) {
            CACHE.put(key, STATUS_SOLID);
            return true;
        } else if (result == EvaluationResult.TRANSPARENT) {
            CACHE.put(key, STATUS_TRANSPARENT);
            return false;
        } else {
            // UNREADY：不调用 CACHE.put，下次询问时重新评估
            return false;
        }
    }

    /**
     * 评估单个面
     */
    private static EvaluationResult evaluateFace(BlockState state, Direction face) {
        if (state == null || state.isAir()) return EvaluationResult.TRANSPARENT;

        Minecraft mc = Minecraft.getInstance();
        // Without a block renderer or a model the result is UNREADY, so nothing is cached and the
        // next query tries again.
        if (mc.getBlockRenderer() == null) return EvaluationResult.UNREADY;

        // 获取方块模型
        BakedModel model = mc.getBlockRenderer().getBlockModel(state);
        if (model == null) return EvaluationResult.UNREADY;

        // 1. 如果是 RuleTile 模型，解包获取底层 vanilla 模型
        while (model instanceof RuleTileBakedModel rtbm) {
            // This loops so that a RuleTile model wrapping another RuleTile model is unwrapped all
            // the way down.
            model = rtbm.getVanillaModel();
        }

        RandomSource rand = THREAD_LOCAL_RANDOM.get();

        // 2. 优先从带方向(Direction)专属的面渲染池中提取所需的 quads
        List<BakedQuad> quads = model.getQuads(state, face, rand);

        // 3. 若该方向面集合返回空，尝试使用无方向的通用回退集合
        if (quads.isEmpty()) {
            quads = model.getQuads(state, null, rand);
        }

        // 4. 对于所有拿到的 quads 集合，求出覆盖的有效遮挡面积。
        //    如果四边形覆盖了完整 1.0x1.0 的面积且纹理不透明，视其为墙体，
        //    否则认为此面具有镂空/栅栏属性从而不剔除对面的面片。

        if (quads.isEmpty()) return EvaluationResult.TRANSPARENT;

        // Holds the sum of the projected bounding areas of the qualifying quads; a full face in
        // block units is 1.0.
        float totalArea = 0;

        for (BakedQuad quad : quads) {
            int[] v = quad.getVertices();
            // Vertex data is read as 8 ints per vertex with the position in the first three, so
            // four vertices need 32; shorter arrays are skipped and add no area.
            if (v.length < 32) continue;

            // 取四边顶点构建足够精确的真实法向量及边界
            float x0 = Float.intBitsToFloat(v[0]), y0 = Float.intBitsToFloat(v[1]), z0 = Float.intBitsToFloat(v[2]);
            float x1 = Float.intBitsToFloat(v[8]), y1 = Float.intBitsToFloat(v[9]), z1 = Float.intBitsToFloat(v[10]);
            float x2 = Float.intBitsToFloat(v[16]), y2 = Float.intBitsToFloat(v[17]), z2 = Float.intBitsToFloat(v[18]);
            float x3 = Float.intBitsToFloat(v[24]), y3 = Float.intBitsToFloat(v[25]), z3 = Float.intBitsToFloat(v[26]);

            // These are Newell's-method components of the unnormalized polygon normal, passed to
            // the helper that decides which direction the quad faces.
            float nx = (y0 - y1) * (z0 + z1) + (y1 - y2) * (z1 + z2) + (y2 - y3) * (z2 + z3) + (y3 - y0) * (z3 + z0);
            float ny = (z0 - z1) * (x0 + x1) + (z1 - z2) * (x1 + x2) + (z2 - z3) * (x2 + x3) + (z3 - z0) * (x3 + x0);
            float nz = (x0 - x1) * (y0 + y1) + (x1 - x2) * (y1 + y2) + (x2 - x3) * (y2 + y3) + (x3 - x0) * (y3 + y0);

            // 判定朝向
            Direction qDir = FaceCullHelper.getRobustQuadDirection(quad, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, nx, ny, nz);

            // 如果朝向匹配当前检测面，并且四边形紧贴该平面边界，则将其计入覆盖的有效遮挡面积
            if (qDir == face && FaceCullHelper.isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, face)) {
                // A quad without a sprite still adds its area, with no transparency check.
                TextureAtlasSprite sprite = quad.getSprite();
                if (sprite != null) {
                    // Null means the sprite image is not loaded; this aborts with UNREADY before
                    // the face can be cached.
                    Boolean hasTrans = hasTransparentPixels(quad, sprite);
                    if (hasTrans == null) {
                        return EvaluationResult.UNREADY; // 像素数据不可用（NativeImage 为 null）
                    }
                    // One non-opaque pixel under any qualifying quad makes the whole face
                    // TRANSPARENT, whatever the coverage.
                    if (hasTrans) {
                        return EvaluationResult.TRANSPARENT;
                    }
                }
                // For example, two flush quads of 1 by 0.5 each add 0.5 and reach 1.0, which
                // passes the 0.999 check.
                totalArea += calculateQuadArea(quad, face);
            }
        }

        // 由于浮点数精度，给予轻微的容差。
        boolean isSolid = totalArea >= 1.0F - EPSILON;
        // A face with no qualifying quads keeps an area of 0 and is TRANSPARENT.
        return isSolid ? EvaluationResult.SOLID : EvaluationResult.TRANSPARENT;
    }

    /**
     * 计算四边形在 2D 平面（取决于所在主面 Axis）投影的包围面积
     */
    private static float calculateQuadArea(BakedQuad quad, Direction face) {
        // Projects the four corners onto the two axes lying in the face plane and returns the area
        // of their bounding rectangle; for a NORTH face with x from 0 to 1 and y from 0 to 0.5,
        // that is 1 × 0.5 = 0.5.
        int[] v = quad.getVertices();
        // Vertex data shorter than four vertices of 8 ints contributes no area.
        if (v.length < 32) return 0;

        float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE;
        float minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;

        for (int i = 0; i < 4; i++) {
            int off = i * 8;
            float x = Float.intBitsToFloat(v[off + 0]);
            float y = Float.intBitsToFloat(v[off + 1]);
            float z = Float.intBitsToFloat(v[off + 2]);

            float coordA = 0, coordB = 0;
            switch (face.getAxis()) {
                case Y -> { coordA = x; coordB = z; }
                case Z -> { coordA = x; coordB = y; }
                case X -> { coordA = y; coordB = z; }
            }
            minA = Math.min(minA, coordA); maxA = Math.max(maxA, coordA);
            minB = Math.min(minB, coordB); maxB = Math.max(maxB, coordB);
        }

        float width = Math.max(0, maxA - minA);
        float height = Math.max(0, maxB - minB);
        return width * height;
    }

    /**
     * 检测四边形对应的纹理区域内是否存在非完全不透明像素（存在即代表具有穿透性、不应该裁剪相邻面）。
     */
    private static Boolean hasTransparentPixels(BakedQuad quad, TextureAtlasSprite sprite) {
        // Returns one of three answers: null when the image is unavailable, true on any pixel with
        // alpha below 255 in the region the quad samples, and false otherwise.
        SpriteContents contents = sprite.contents();
        // The image comes through a mixin accessor on the sprite contents and is indexed in
        // sprite-local pixels, using the sprite's own width and height.
        NativeImage image = ((SpriteContentsAccessor) contents).tsassembly$getOriginalImage();
        if (image == null) return null; // 资源未就绪或未初始化

        int spriteWidth = contents.width();
        int spriteHeight = contents.height();
        int[] v = quad.getVertices();
        // Short vertex data is treated as opaque.
        if (v.length < 32) return false;

        float uMin = Float.MAX_VALUE, uMax = -Float.MAX_VALUE;
        float vMin = Float.MAX_VALUE, vMax = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            // UV sits at ints 4 and 5 of each vertex, in atlas coordinates.
            float u = Float.intBitsToFloat(v[offset + 4]);
            float valV = Float.intBitsToFloat(v[offset + 5]);
            uMin = Math.min(uMin, u); uMax = Math.max(uMax, u);
            vMin = Math.min(vMin, valV); vMax = Math.max(vMax, valV);
        }

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // These spans are the sprite's extent inside the atlas, used to turn atlas UVs into 0 to 1
        // within the sprite.
        float deltaU = u1 - u0;
        float deltaV = v1 - v0;

        // A near-zero span would divide by almost nothing, so such a sprite reports no
        // transparency.
        if (Math.abs(deltaU) < 0.000001f || Math.abs(deltaV) < 0.000001f) return false;

        // Clamping pulls UVs that lie slightly outside the sprite back inside it; for example,
        // with u0 0.5 and deltaU 0.25, atlas u 0.5625 maps to 0.25.
        float relUMin = Math.max(0.0f, Math.min(1.0f, (uMin - u0) / deltaU));
        float relUMax = Math.max(0.0f, Math.min(1.0f, (uMax - u0) / deltaU));
        float relVMin = Math.max(0.0f, Math.min(1.0f, (vMin - v0) / deltaV));
        float relVMax = Math.max(0.0f, Math.min(1.0f, (vMax - v0) / deltaV));

        // Floor at the start and ceil at the end widen the range to whole pixels, the end being
        // exclusive, and the clamp keeps it inside the sprite; for example, relative U 0.25..0.5 on
        // 16 pixels scans columns 4..7. A range with no width still scans its one pixel.
        int pxStart = Math.max(0, (int) Math.floor(Math.min(relUMin, relUMax) * spriteWidth));
        int pxEnd = Math.min(spriteWidth - 1, Math.max(pxStart, (int) Math.ceil(Math.max(relUMin, relUMax) * spriteWidth) - 1));
        int pyStart = Math.max(0, (int) Math.floor(Math.min(relVMin, relVMax) * spriteHeight));
        int pyEnd = Math.min(spriteHeight - 1, Math.max(pyStart, (int) Math.ceil(Math.max(relVMin, relVMax) * spriteHeight) - 1));

        for (int y = pyStart; y <= pyEnd; y++) {
            for (int x = pxStart; x <= pxEnd; x++) {
                int pixel = image.getPixelRGBA(x, y);
                // Alpha is the top byte of the packed pixel, and only 255 counts as opaque.
                int alpha = (pixel >> 24) & 0xFF;
                if (alpha < 255) {
                    return true; // 检测到含有半透明或镂空像素
                }
            }
        }

        return false;
    }
}
