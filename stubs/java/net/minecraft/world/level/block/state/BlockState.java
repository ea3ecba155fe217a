package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's BlockState: a block with its property values, one shared instance for each combination. */
public final class BlockState {

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        T v = (T) values.get(property);
        if (v == null) throw new IllegalArgumentException("No " + property.name() + " on " + this);
        return v;
    }

    /**
     * A property the block lacks is added here as a new combination, while Minecraft's setValue
     * throws IllegalArgumentException instead.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public FluidState getFluidState() {
        return block.fluid;
    }

    public boolean is(TagKey<Block> tag) {
        return block.tags.contains(tag);
    }

    public SoundType getSoundType() {
        return block.soundType;
    }

    public boolean shouldSpawnTerrainParticles() {
        return !isAir();
    }

    @Override
    public String toString() {
        return block.name + values;
    }
}
