// Stand-in for the host's QuadInstance (host class): per-corner ARGB colours of one quad.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

public class QuadInstance {
    private final int[] colors = new int[4];

    public QuadInstance() {
        Arrays.fill(colors, 0xFFFFFFFF);
    }

    public int getColor(int corner) {
        return colors[corner];
    }

    public void setColor(int corner, int argb) {
        colors[corner] = argb;
    }
}
