// Stand-in for the game's own drawing that the mod doesn't replace: clearing the main target,
// compositing the improved-transparency targets, particles as coloured camera-facing quads, entity
// render types the mod leaves to the game (texture x colour), and the open screen's widgets and
// text drawn plainly over the frame.
package standin.client;

import static org.lwjgl.opengl.GL33C.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import com.mojang.renderpearl.backend.opengl.GlBuffer;
import com.mojang.renderpearl.backend.opengl.GlStateManager;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;

/**
 * Draws with its own small GL programs straight into the main target's colour and depth through a
 * framebuffer of its own, and after each draw invalidates GlStateManager, whose cached state these
 * raw GL calls bypass.
 */
final class HostDraw implements AutoCloseable {
    private static final String FULLSCREEN = """
            #version 330 core
            out vec2 uv;
            void main() {
                uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
            }
            """;
    private static final String SAMPLE = """
            #version 330 core
            uniform sampler2D Image;
            in vec2 uv;
            out vec4 fragColor;
            void main() { fragColor = texture(Image, uv); }
            """;
    private static final String COLORED = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in vec4 Color;
            uniform mat4 ViewProj;
            out vec4 color;
            void main() { color = Color; gl_Position = ViewProj * vec4(Position, 1.0); }
            """;
    private static final String COLORED_FRAGMENT = """
            #version 330 core
            in vec4 color;
            out vec4 fragColor;
            void main() { fragColor = color; }
            """;

    private static final String ENTITY = """
            #version 330 core
            layout(location = 0) in vec3 Position;
            layout(location = 1) in vec4 Color;
            layout(location = 2) in vec2 UV0;
            uniform mat4 ViewProj;
            out vec4 color;
            out vec2 uv;
            void main() { color = Color; uv = UV0; gl_Position = ViewProj * vec4(Position, 1.0); }
            """;
    private static final String ENTITY_FRAGMENT = """
            #version 330 core
            uniform sampler2D Sampler0;
            uniform float Cutout;
            in vec4 color;
            in vec2 uv;
            out vec4 fragColor;
            void main() { fragColor = texture(Sampler0, uv) * color; if (fragColor.a < Cutout) discard; }
            """;
    private static final String[] ATTRIBUTES = {"Position", "Color", "UV0"};

    private final RenderTarget main;
    private final int framebuffer = glGenFramebuffers();
    private final int emptyVao = glGenVertexArrays();
    private final int sample = program(FULLSCREEN, SAMPLE);
    private final int colored = program(COLORED, COLORED_FRAGMENT);
    private final int quadVao = glGenVertexArrays();
    private final int quadBuffer = glGenBuffers();
    private final int guiTexture = glGenTextures();
    private final int entity = program(ENTITY, ENTITY_FRAGMENT);
    private final int entityVao = glGenVertexArrays();
    private final Matrix4f viewProj = new Matrix4f();

    HostDraw(RenderTarget main) {
        this.main = main;
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, ((GlTexture) main.getColorTexture()).glId(), 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, ((GlTexture) main.getDepthTexture()).glId(), 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glBindVertexArray(quadVao);
        glBindBuffer(GL_ARRAY_BUFFER, quadBuffer);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 28, 0);
        glVertexAttribPointer(1, 4, GL_FLOAT, false, 28, 12);
        glEnableVertexAttribArray(0);
        glEnableVertexAttribArray(1);
        glBindVertexArray(0);
        glBindTexture(GL_TEXTURE_2D, guiTexture);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    private static int program(String vertex, String fragment) {
        int p = glCreateProgram();
        for (int type : new int[] {GL_VERTEX_SHADER, GL_FRAGMENT_SHADER}) {
            int s = glCreateShader(type);
            glShaderSource(s, type == GL_VERTEX_SHADER ? vertex : fragment);
            glCompileShader(s);
            if (glGetShaderi(s, GL_COMPILE_STATUS) == 0) throw new IllegalStateException(glGetShaderInfoLog(s));
            glAttachShader(p, s);
            glDeleteShader(s);
        }
        glLinkProgram(p);
        if (glGetProgrami(p, GL_LINK_STATUS) == 0) throw new IllegalStateException(glGetProgramInfoLog(p));
        return p;
    }

    /** Binds the main target's colour and depth for the host's own draws. */
    private void bindMain() {
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glViewport(0, 0, main.width, main.height);
        glDisable(GL_SCISSOR_TEST);
        glColorMask(true, true, true, true);
    }

    /** The start of a frame: black, and depth cleared to far (0: the main target is reversed-Z). */
    void clearMain() {
        bindMain();
        glDepthMask(true);
        glClearColor(0f, 0f, 0f, 1f);
        glClearDepth(0.0);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glClearDepth(1.0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        GlStateManager.invalidate();
    }

    /** Blends the accumulated transparent colour (premultiplied, alpha = coverage) over the frame. */
    void compositeOit(OitRenderPassProvider.Parameters parameters) {
        fullscreen(((GlTexture) parameters.accumulate().texture()).glId());
    }

    private void fullscreen(int texture) {
        bindMain();
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        glEnable(GL_BLEND);
        glBlendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE);
        glUseProgram(sample);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, texture);
        glUniform1i(glGetUniformLocation(sample, "Image"), 0);
        glBindVertexArray(emptyVao);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        glBindVertexArray(0);
        glUseProgram(0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glDisable(GL_BLEND);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        GlStateManager.invalidate();
    }

    /** Each particle as a quad facing the camera, in its own colour, depth-tested against the level. */
    void particles(List<SingleQuadParticle> particles, CameraRenderState camera, float partialTick) {
        if (particles.isEmpty()) return;
        // Particles carry no sprite texture and no light level here, unlike the game's particle
        // rendering, so each shows as a flat quad of its own colour at full brightness.
        Vector3f right = new Vector3f(1, 0, 0).rotate(camera.orientation), up = new Vector3f(0, 1, 0).rotate(camera.orientation);
        FloatBuffer data = BufferUtils.createFloatBuffer(particles.size() * 6 * 7);
        Vec3 eye = camera.pos;
        for (SingleQuadParticle p : particles) {
            Vec3 at = p.getPosition(partialTick);
            float s = p.getQuadSize(partialTick);
            Vector3f c = new Vector3f((float) (at.x - eye.x), (float) (at.y - eye.y), (float) (at.z - eye.z));
            // Two triangles per quad, each corner at ±1 × the quad size along the camera's right
            // and up, so a size of 0.1 gives a square 0.2 wide.
            float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
            for (float[] k : corners) {
                Vector3f v = new Vector3f(right).mul(k[0] * s).add(new Vector3f(up).mul(k[1] * s)).add(c);
                data.put(v.x).put(v.y).put(v.z).put(p.getRed()).put(p.getGreen()).put(p.getBlue()).put(p.getAlpha());
            }
        }
        data.flip();
        bindMain();
        glEnable(GL_DEPTH_TEST);
        // GEQUAL because the main target is reversed-Z, where nearer fragments have larger depth.
        glDepthFunc(GL_GEQUAL);
        glDepthMask(false);
        glDisable(GL_CULL_FACE);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        glUseProgram(colored);
        glUniformMatrix4fv(glGetUniformLocation(colored, "ViewProj"), false, viewProj.get(new float[16]));
        glBindVertexArray(quadVao);
        glBindBuffer(GL_ARRAY_BUFFER, quadBuffer);
        glBufferData(GL_ARRAY_BUFFER, data, GL_STREAM_DRAW);
        glDrawArrays(GL_TRIANGLES, 0, particles.size() * 6);
        glBindVertexArray(0);
        glUseProgram(0);
        glDisable(GL_BLEND);
        glDepthMask(true);
        glDepthFunc(GL_LEQUAL);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        GlStateManager.invalidate();
    }

    /** The frame's camera, for the particles and render types drawn below. */
    void camera(CameraRenderState camera) {
        viewProj.set(camera.projectionMatrix).mul(camera.viewRotationMatrix);
    }

    /**
     * A staged range of a render type the mod didn't draw itself: its Sampler0 texture times the
     * vertex colour, camera-relative positions. Eyes add their light, translucent types blend
     * over, cutout types drop texels below alpha 0.1; depth-tested against the level.
     */
    void prepared(PreparedRenderType type, StagedVertexBuffer.ExecuteInfo info) {
        String name = type.renderType().name();
        VertexFormat format = type.renderType().format();
        bindMain();
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_GEQUAL);
        glDisable(GL_CULL_FACE);
        boolean eyes = name.startsWith("eyes"), translucent = name.startsWith("entity_translucent");
        glDepthMask(!eyes && !translucent);
        if (eyes || translucent) {
            glEnable(GL_BLEND);
            if (eyes) glBlendFunc(GL_ONE, GL_ONE);
            else glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        }
        // The entity program only multiplies texture by vertex colour; the lighting, lightmap,
        // overlay tint and fog that the game's entity shaders apply are left out.
        glUseProgram(entity);
        glUniformMatrix4fv(glGetUniformLocation(entity, "ViewProj"), false, viewProj.get(new float[16]));
        glUniform1f(glGetUniformLocation(entity, "Cutout"), name.startsWith("entity_cutout") ? 0.1f : 0f);
        glActiveTexture(GL_TEXTURE0);
        glBindSampler(0, 0);
        for (PreparedRenderType.Texture t : type.textures())
            if (t.name().equals("Sampler0")) glBindTexture(GL_TEXTURE_2D, ((GlTexture) t.textureView().texture()).glId());
        glUniform1i(glGetUniformLocation(entity, "Sampler0"), 0);
        glBindVertexArray(entityVao);
        glBindBuffer(GL_ARRAY_BUFFER, ((GlBuffer) info.vertexBuffer()).glId());
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            VertexFormatElement e = format.getElement(ATTRIBUTES[i]);
            if (e == null) {
                glDisableVertexAttribArray(i);
                // An attribute the format lacks is read as the constant (1,1,1,1), so a format
                // without Color leaves the texel unchanged.
                glVertexAttrib4f(i, 1f, 1f, 1f, 1f);
                continue;
            }
            boolean bytes = e.format() == GpuFormat.RGBA8_UNORM;
            glVertexAttribPointer(i, e.format().componentCount(), bytes ? GL_UNSIGNED_BYTE : GL_FLOAT, bytes,
                    format.getVertexSize(), (long) info.baseVertex() * format.getVertexSize() + e.offset());
            glEnableVertexAttribArray(i);
        }
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ((GlBuffer) info.indexBuffer()).glId());
        glDrawElements(info.topology() == PrimitiveTopology.TRIANGLE_STRIP ? GL_TRIANGLE_STRIP : GL_TRIANGLES, info.indexCount(),
                info.indexType() == IndexType.SHORT ? GL_UNSIGNED_SHORT : GL_UNSIGNED_INT, (long) info.firstIndex() * info.indexType().bytes);
        glBindVertexArray(0);
        glUseProgram(0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glDisable(GL_BLEND);
        glDepthMask(true);
        glDepthFunc(GL_LEQUAL);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        GlStateManager.invalidate();
    }

    /** The screen's fills and text, drawn with Java2D at the GUI scale and laid over the frame. */
    void gui(List<GuiGraphicsExtractor.Element> elements, int scale) {
        int w = main.width, h = main.height;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Text uses the system monospaced font, not the game's own bitmap font, so glyphs and
        // widths differ; the +7 further down puts the baseline 7 GUI pixels below the text's top.
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 8 * scale));
        for (GuiGraphicsExtractor.Element element : elements) {
            GuiGraphicsExtractor.Scissor clip = element instanceof GuiGraphicsExtractor.Fill f ? f.scissor()
                    : ((GuiGraphicsExtractor.Text) element).scissor();
            g.setClip(clip == null ? null : new java.awt.Rectangle(clip.x0() * scale, clip.y0() * scale,
                    (clip.x1() - clip.x0()) * scale, (clip.y1() - clip.y0()) * scale));
            if (element instanceof GuiGraphicsExtractor.Fill f) {
                g.setColor(new Color(f.color(), true));
                int x0 = Math.round(Math.min(f.x0(), f.x1()) * scale), y0 = Math.round(Math.min(f.y0(), f.y1()) * scale);
                g.fillRect(x0, y0, Math.round(Math.max(f.x0(), f.x1()) * scale) - x0, Math.round(Math.max(f.y0(), f.y1()) * scale) - y0);
            } else if (element instanceof GuiGraphicsExtractor.Text t) {
                g.setColor(new Color(t.color(), true));
                g.drawString(t.text(), t.x() * scale, (t.y() + 7) * scale);
            }
        }
        g.dispose();
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        // Rows go bottom-up because GL texture rows start at the bottom, matching the fullscreen
        // uv that has (0,0) at the lower left.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y), a = argb >>> 24;
                // Premultiplied, for the ONE / ONE_MINUS_SRC_ALPHA blend of fullscreen().
                pixels.put((byte) ((argb >> 16 & 255) * a / 255)).put((byte) ((argb >> 8 & 255) * a / 255))
                        .put((byte) ((argb & 255) * a / 255)).put((byte) a);
            }
        }
        pixels.flip();
        glBindTexture(GL_TEXTURE_2D, guiTexture);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        glBindTexture(GL_TEXTURE_2D, 0);
        fullscreen(guiTexture);
    }

    @Override
    public void close() {
        glDeleteFramebuffers(framebuffer);
        glDeleteVertexArrays(new int[] {emptyVao, quadVao, entityVao});
        glDeleteBuffers(quadBuffer);
        glDeleteTextures(guiTexture);
        glDeleteProgram(sample);
        glDeleteProgram(colored);
        glDeleteProgram(entity);
    }
}
