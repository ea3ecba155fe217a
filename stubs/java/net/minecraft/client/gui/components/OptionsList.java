package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;

/** Stand-in for Minecraft's OptionsList: the rows in order. */
public final class OptionsList {

    public final List<OptionInstance<?>> rows = new ArrayList<>();

    public void addSmall(OptionInstance<?>... options) {
        rows.addAll(List.of(options));
    }
}
