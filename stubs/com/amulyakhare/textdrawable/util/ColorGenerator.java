// Small working replacement for the TextDrawable library's ColorGenerator: the same key always gets the same
// colour from a fixed list; all colours are dark enough for white text.
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

public class ColorGenerator {
    public static final ColorGenerator DEFAULT = new ColorGenerator(Arrays.asList(
            0xff5c6bc0, 0xff26a69a, 0xffef6c00, 0xff8d6e63, 0xff7e57c2, 0xff43a047, 0xffd81b60, 0xff546e7a));
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xffe53935, 0xffd81b60, 0xff8e24aa, 0xff5e35b1, 0xff3949ab, 0xff1e88e5, 0xff00897b, 0xff43a047,
            0xff6d4c41, 0xfff4511e, 0xff757575, 0xff546e7a));
    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors.get(Math.floorMod(key.hashCode(), colors.size()));
    }
}
