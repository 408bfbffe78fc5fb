/*
 * Holds a skin's blink variants in a fixed array copied from the given list. Each entry pairs its
 * images with their raw bytes and two inclusive tick ranges: the wait before a blink and how long
 * the blink lasts. AnimatedTexture draws random values from these ranges.
 */
package com.prilafen.snnas;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

public class BlinksData {
    private final BlinkEntry[] entries;

    public BlinksData(List<BlinkEntry> entries) {
        // The list is copied into an array, so later changes to the list are not seen here.
        this.entries = entries.toArray(new BlinkEntry[0]);
    }

    public BlinkEntry[] entries() {
        return entries;
    }

    public static class BlinkEntry {
        public final NativeImage[] frames;
        public final byte[][] frameBytes;
        public final int minInterval;
        public final int maxInterval;
        public final int minDuration;
        public final int maxDuration;

        public BlinkEntry(NativeImage[] frames, byte[][] frameBytes, int minInterval, int maxInterval, int minDuration, int maxDuration) {
            this.frames = frames;
            this.frameBytes = frameBytes;
            this.minInterval = minInterval;
            this.maxInterval = maxInterval;
            this.minDuration = minDuration;
            this.maxDuration = maxDuration;
        }
    }
}
