// Stand-in for Minecraft's plain image texture (host class): one image uploaded into a GlTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.backend.opengl.GlTexture;

public class SimpleTexture extends AbstractTexture {
    /** Uploads the image (RGBA8, one mip level); the caller still owns and closes the image. Needs a current GL context. */
    public SimpleTexture(String label, NativeImage image) {
        GlTexture gl = new GlTexture(label, GpuFormat.RGBA8_UNORM, image.getWidth(), image.getHeight(), 1);
        image.upload(gl, 0);
        setTexture(gl);
    }
}
