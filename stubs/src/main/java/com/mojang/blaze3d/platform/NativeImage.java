// Stand-in for Minecraft's NativeImage, not its code: the pixels are a javax.imageio image.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not a readable image");
        return new NativeImage(image);
    }

    public void writeToFile(Path file) throws IOException {
        if (image == null) throw new IllegalStateException("Image is not allocated");
        ImageIO.write(image, "png", file.toFile());
    }

    @Override
    public void close() {
        image = null;
    }
}
