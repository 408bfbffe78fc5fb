/*
 * Animates a skin by swapping which image the dynamic texture holds and re-uploading it as frames
 * advance. Without blink entries, each tick steps the main frame loop once every ticksPerFrame
 * ticks. With blink entries, a random cooldown counts up first. A random frame from a randomly
 * picked blink entry is then shown for a random duration, and afterwards the main loop resumes
 * where it stopped. Close releases every main and blink frame image.
 */
package com.prilafen.snnas;

import com.mojang.blaze3d.platform.NativeImage;
import com.prilafen.snnas.mixin.DynamicTextureAccessor;

import java.util.Random;

import net.minecraft.client.renderer.texture.DynamicTexture;

public class AnimatedTexture extends DynamicTexture {
    private final NativeImage[] frames;
    private int currentFrame;
    private int tickCounter;
    private final int ticksPerFrame;
    private BlinksData blinks;
    private boolean inBlink;
    private int blinkEntryIndex;
    private int blinkFrameIndex;
    private int blinkDuration;
    private int blinkTick;
    private int blinkCooldown;
    private int blinkCooldownTarget;
    private int savedFrame;
    private int savedTick;
    private final Random random = new Random();

    public AnimatedTexture(NativeImage[] frames, int ticksPerFrame) {
        this(frames, ticksPerFrame, null);
    }

    public AnimatedTexture(NativeImage[] frames, int ticksPerFrame, BlinksData blinks) {
        // frames must be non-empty, because frames[0] is both the first image shown and the one
        // DynamicTexture starts with.
        super(() -> "AnimatedSkin", frames[0]);
        this.frames = frames;
        // Clamped so that a ticksPerFrame of 0 or below still advances one frame per tick.
        this.ticksPerFrame = Math.max(1, ticksPerFrame);
        this.currentFrame = 0;
        this.tickCounter = 0;
        this.blinks = blinks;

        if (blinks != null && blinks.entries().length > 0) {
            // An entry is picked here only to size the first cooldown, and startBlink picks again
            // for each blink.
            this.blinkEntryIndex = random.nextInt(blinks.entries().length);
            resetBlinkCooldown();
        }
    }

    public void tick() {
        if (blinks != null && blinks.entries().length > 0) {
            tickWithBlinks();
        } else {
            tickNormal();
        }
    }

    /**
     * With ticksPerFrame 3 and four frames, ticks 1 and 2 only count, and tick 3 shows frame 1 and
     * resets the counter. After frame 3 the index wraps back to 0.
     */
    private void tickNormal() {
        tickCounter++;
        if (tickCounter >= ticksPerFrame) {
            tickCounter = 0;
            currentFrame = (currentFrame + 1) % frames.length;
            ((DynamicTextureAccessor) this).setPixels(frames[currentFrame]);
            upload();
        }
    }

    private void tickWithBlinks() {
        // While a blink is showing, both the cooldown and the frame counter stay frozen.
        if (inBlink) {
            blinkTick++;
            if (blinkTick >= blinkDuration) {
                endBlink();
            }
            return;
        }

        blinkCooldown++;
        // The tick that starts a blink does not advance the frame counter.
        if (blinkCooldown >= blinkCooldownTarget) {
            startBlink();
            return;
        }

        tickCounter++;
        if (tickCounter >= ticksPerFrame) {
            tickCounter = 0;
            currentFrame = (currentFrame + 1) % frames.length;
            ((DynamicTextureAccessor) this).setPixels(frames[currentFrame]);
            upload();
        }
    }

    // A blink frame temporarily replaces the animation; the saved frame and tick resume afterwards.
    private void startBlink() {
        // The entry chosen here also sets the next cooldown range, because resetBlinkCooldown
        // reads blinkEntryIndex after the blink ends.
        blinkEntryIndex = random.nextInt(blinks.entries().length);
        BlinksData.BlinkEntry entry = blinks.entries()[blinkEntryIndex];

        savedFrame = currentFrame;
        savedTick = tickCounter;

        // Each blink entry needs at least one frame, since nextInt rejects a bound of zero.
        blinkFrameIndex = random.nextInt(entry.frames.length);
        int durationRange = entry.maxDuration - entry.minDuration;
        // Duration is uniform over minDuration to maxDuration inclusive: min 2 and max 5 give 2 +
        // nextInt(4), so 2 to 5 ticks. If max is not above min, the duration is just minDuration.
        blinkDuration = entry.minDuration + (durationRange > 0 ? random.nextInt(durationRange + 1) : 0);

        ((DynamicTextureAccessor) this).setPixels(entry.frames[blinkFrameIndex]);
        upload();

        inBlink = true;
        blinkTick = 0;
    }

    private void endBlink() {
        inBlink = false;
        currentFrame = savedFrame;
        tickCounter = savedTick;
        ((DynamicTextureAccessor) this).setPixels(frames[currentFrame]);
        upload();

        resetBlinkCooldown();
    }

    private void resetBlinkCooldown() {
        BlinksData.BlinkEntry entry = blinks.entries()[blinkEntryIndex];
        int intervalRange = entry.maxInterval - entry.minInterval;
        // Uses the same inclusive rule as durations, so an interval of 40 to 100 gives a cooldown
        // of 40 to 100 ticks.
        blinkCooldownTarget = entry.minInterval + (intervalRange > 0 ? random.nextInt(intervalRange + 1) : 0);
        blinkCooldown = 0;
    }

    @Override
    public void close() {
        super.close();
        for (NativeImage frame : frames) {
            frame.close();
        }
        if (blinks != null) {
            for (BlinksData.BlinkEntry entry : blinks.entries()) {
                for (NativeImage frame : entry.frames) {
                    frame.close();
                }
            }
        }
    }
}
