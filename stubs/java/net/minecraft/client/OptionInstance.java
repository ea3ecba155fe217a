/*
 * The value set passed to the constructor is ignored, so any value is accepted.
 */
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's OptionInstance: a captioned value that calls back when it is set. */
public final class OptionInstance<T> {

    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {}

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {}

    public final String caption;
    public final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String caption, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initial, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.tooltip = tooltip;
        this.toString = toString;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    public static OptionInstance<Boolean> createBoolean(String caption, TooltipSupplier<Boolean> tooltip,
                                                        boolean initial, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(caption, tooltip,
            (c, v) -> Component.literal(c.getString() + ": " + (v ? "ON" : "OFF")), null, initial, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component tooltip) {
        return v -> tooltip;
    }

    public T get() {
        return value;
    }

    /**
     * Here set always stores the value and calls back. Minecraft's OptionInstance validates the
     * value first and calls back only when it changes.
     */
    public void set(T value) {
        this.value = value;
        onValueUpdate.accept(value);
    }

    /** The row's text. */
    public Component message() {
        return toString.toString(Component.literal(caption), value);
    }
}
