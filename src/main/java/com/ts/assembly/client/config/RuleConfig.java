package com.ts.assembly.client.config;

import java.util.List;

/**
 * One rule-tile JSON file from assets/<namespace>/rule_tiles. The transient fields are not read
 * from JSON; RuleTileReloadListener fills them from the texture sheet.
 */
public class RuleConfig {
    public String type;
    public String texture;
    public String original_texture;
    public List<String> target_blocks;
    public List<String> faces;
    public String match_sprite;

    public transient boolean isPaneEdge;
    public transient boolean hasOriginalTexture;
    public transient boolean hasMainTexture;
    public transient boolean isComposite;
    /**
     * Indexed as [column][row] of the sheet's 3x3 or 6x6 grid.
     */
    public transient TileMode[][] tileModes;

    /**
     * Only MAIN cells draw from the sheet. ORIGINAL_TEXTURE draws original_texture, and the other
     * modes keep the quad as it is.
     */
    public enum TileMode { MAIN, EMPTY, ORIGINAL_TEXTURE, FALLBACK_VANILLA }
}
