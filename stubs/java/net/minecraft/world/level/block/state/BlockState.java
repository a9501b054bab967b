// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final StateDefinition definition;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, StateDefinition definition, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.definition = definition;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " of " + this);
        return (T) value;
    }

    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        return definition.getPossibleStates().stream().filter(s -> s.values.equals(wanted)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this));
    }

    public boolean isAir() {
        // Only Blocks.AIR counts here, while Minecraft also treats cave air and void air as air.
        return block == Blocks.AIR;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public Stream<TagKey<Block>> getTags() {
        return block.builtInRegistryHolder().tags().stream();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face, SupportType type) {
        // This ignores the face and the support type: any full-cube block is sturdy here, unlike
        // Minecraft, which tests its support shape on that face.
        return block.isFullCube();
    }

    public VoxelShape getFaceOcclusionShape(BlockGetter level, BlockPos pos, Direction face) {
        return isSolidRender(level, pos) ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** A full cube that hides what is behind it: the chunk renderer skips faces against it. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return block.isFullCube() && block.canOcclude();
    }

    /** Property values as the host writes them in a model location, such as "half=top,open=false". */
    public String propertiesString() {
        return values.entrySet().stream().map(e -> e.getKey().getName() + "=" + e.getKey().getName(e.getValue()))
                .collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : "[" + propertiesString() + "]");
    }
}
