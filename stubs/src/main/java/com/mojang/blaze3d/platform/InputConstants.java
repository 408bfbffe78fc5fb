// Stand-in for Minecraft's input constants, not its code.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }
}
