// Stand-in for Minecraft's TextureManager, not its code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    /**
     * Unknown ids give null here; the game loads them instead.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
