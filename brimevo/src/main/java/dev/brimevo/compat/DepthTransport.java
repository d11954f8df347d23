/*
 * Copies a block of depth from a framebuffer's texture depth attachment into a 24-bit depth
 * texture by drawing one full-screen triangle. Its fragment shader rounds each depth to a 24-bit
 * integer and writes it back as depth. supported() runs conforms() once and caches the answer: the
 * shader path is enabled only if a driver copy and copy() read back identical values. The program,
 * vertex array, framebuffer and sampler are static, built lazily by initialize() and released by
 * close(), which also clears the cached answer.
 */
package dev.brimevo.compat;

import dev.brimevo.BrimeVo;

import org.lwjgl.opengl.GL;

import static org.lwjgl.opengl.GL33.*;

/** Copies depth into a 24-bit depth texture with a GPU pass, keeping the reference copy if the driver's result differs. */
public final class DepthTransport {
    /**
     * GL names created by initialize(); zero means not built, which is how initialize() and
     * close() decide what to create or delete.
     */
    private static int program;
    private static int vao;
    private static int fbo;
    private static int sampler;
    private static Boolean supported;

    public static boolean supported() {
        if (supported == null) {
            // Set to false before testing, so a context without OpenGL 3.3 or a check that throws
            // leaves false cached, and the check is not retried until close().
            supported = false;
            if (GL.getCapabilities().OpenGL33) {
                try {
                    supported = conforms();
                    BrimeVo.LOG.info("Depth transport driver conformance: {}",
                            supported ? "exact; GPU path enabled" : "reference copy retained");
                } catch (RuntimeException error) {
                    BrimeVo.LOG.warn("Depth transport check unavailable; reference copy retained", error);
                }
            }
        }
        return supported;
    }

    /** Opt-in switch that keeps the reference depth copy. */
    public static final boolean REFERENCE = Boolean.getBoolean("nahr.referenceDepthCopy");

    /**
     * On a compile failure the shader object is deleted before throwing, and its info log becomes
     * the exception message.
     */
    private static int shader(int type, String source) {
        int handle = glCreateShader(type);
        glShaderSource(handle, source);
        glCompileShader(handle);
        if (glGetShaderi(handle, GL_COMPILE_STATUS) == GL_FALSE) {
            String error = glGetShaderInfoLog(handle);
            glDeleteShader(handle);
            throw new IllegalStateException("Depth transport: " + error);
        }
        return handle;
    }

    private static void initialize() {
        // Once program is non-zero, later copies reuse every object.
        if (program != 0) {
            return;
        }
        // No vertex data is needed: gl_VertexID 0, 1 and 2 give p = (0,0), (2,0), (0,2), which map
        // to clip positions (-1,-1), (3,-1), (-1,3), a triangle covering the whole viewport.
        int vertex = shader(GL_VERTEX_SHADER,
                "#version 330\nvoid main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);"
                        + "gl_Position=vec4(p*2.-1.,0,1);}");
        // unorm24 computes round(d * (2^24 - 1)) in integers: the mantissa with its hidden bit,
        // times 2^24 minus itself, is held as a 64-bit pair hi:lo and shifted right by 23 minus
        // the exponent, adding the highest bit shifted out. main adds 1 when q is at least 2^23 so
        // that scaling back by 2^24 - 1 and rounding to nearest returns q: for q = 2^23 it writes
        // (2^23+1)/2^24, which scales to 2^23 + 0.5 - 2^-24 and rounds to 2^23, whereas q/2^24
        // would land on the tie 2^23 - 0.5.
        int fragment = shader(GL_FRAGMENT_SHADER, "#version 330\nuniform sampler2D Source;"
                + "uniform ivec2 Origin;"
                + "uint unorm24(float d){if(d<=0.)return 0u;if(d>=1.)return 16777215u;"
                + "uint bits=floatBitsToUint(d),m=(bits&8388607u)|8388608u;"
                + "int exponent=int((bits>>23)&255u)-127;if(exponent< -25)return 0u;int shift=23-exponent;"
                + "uint hi=m>>8,lo=m<<24,borrow=lo<m?1u:0u;lo-=m;hi-=borrow;uint n,b;"
                + "if(shift<32){n=(lo>>shift)|(hi<<(32-shift));b=(lo>>(shift-1))&1u;}"
                + "else if(shift==32){n=hi;b=lo>>31;}else{n=hi>>(shift-32);b=(hi>>(shift-33))&1u;}"
                + "return min(n+b,16777215u);}"
                + "void main(){uint q=unorm24(texelFetch(Source,ivec2(gl_FragCoord.xy)+Origin,0).r);"
                + "gl_FragDepth=float(q+(q>=8388608u?1u:0u))*(1./16777216.);}");
        program = glCreateProgram();
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        glLinkProgram(program);
        // GL defers deleting a shader while it is attached, so both go away with the program.
        glDeleteShader(vertex);
        glDeleteShader(fragment);
        if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
            throw new IllegalStateException("Depth transport link: " + glGetProgramInfoLog(program));
        }
        vao = glGenVertexArrays();
        fbo = glGenFramebuffers();
        sampler = glGenSamplers();
        glSamplerParameteri(sampler, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glSamplerParameteri(sampler, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        // Compare mode NONE on the sampler overrides any comparison mode on the source texture, so
        // the plain sampler2D reads raw depth.
        glSamplerParameteri(sampler, GL_TEXTURE_COMPARE_MODE, GL_NONE);
    }

    /**
     * Copies the width-by-height block at (x, y) of the source depth into destination at (0, 0);
     * throws IllegalStateException if the source depth is not a texture, is the destination
     * itself, or the target framebuffer is incomplete.
     */
    public static void copy(int sourceFbo, int destination, int x, int y, int width, int height) {
        try (GlScope scope = new GlScope()) {
            initialize();
            DepthState.bindFramebuffer(GL_READ_FRAMEBUFFER, sourceFbo);
            int type = glGetFramebufferAttachmentParameteri(GL_READ_FRAMEBUFFER,
                    GL_DEPTH_ATTACHMENT, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (type != GL_TEXTURE) {
                throw new IllegalStateException("Depth transport requires a texture-backed source");
            }
            int source = glGetFramebufferAttachmentParameteri(GL_READ_FRAMEBUFFER,
                    GL_DEPTH_ATTACHMENT, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            // Sampling a texture that is also the bound depth attachment would be a feedback loop.
            if (source == destination) {
                throw new IllegalStateException("Depth transport feedback");
            }
            DepthState.bindFramebuffer(GL_FRAMEBUFFER, fbo);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, destination, 0);
            glDrawBuffer(GL_NONE);
            glReadBuffer(GL_NONE);
            if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Depth transport target incomplete");
            }
            // Origin rather than the viewport offsets the source, so fragment (i, j) reads texel
            // (i + x, j + y) and writes texel (i, j).
            glViewport(0, 0, width, height);
            glDisable(GL_SCISSOR_TEST);
            glDisable(GL_BLEND);
            glDisable(GL_CULL_FACE);
            glDisable(GL_CLIP_DISTANCE0);
            // Depth is written only while the depth test is on, so it is enabled with an
            // always-pass function and an open mask.
            glEnable(GL_DEPTH_TEST);
            DepthState.function(GL_ALWAYS);
            glDepthMask(true);
            glDepthRange(0.0, 1.0);
            // Stencil testing and rasterizer discard could drop fragments; their prior states are
            // saved and put back in the finally block even if drawing throws.
            boolean stencil = glIsEnabled(GL_STENCIL_TEST);
            boolean discard = glIsEnabled(GL_RASTERIZER_DISCARD);
            glDisable(GL_STENCIL_TEST);
            glDisable(GL_RASTERIZER_DISCARD);
            try {
                glUseProgram(program);
                glBindVertexArray(vao);
                glActiveTexture(GL_TEXTURE0);
                glBindTexture(GL_TEXTURE_2D, source);
                glBindSampler(0, sampler);
                glUniform1i(glGetUniformLocation(program, "Source"), 0);
                glUniform2i(glGetUniformLocation(program, "Origin"), x, y);
                glDrawArrays(GL_TRIANGLES, 0, 3);
            } finally {
                if (stencil) glEnable(GL_STENCIL_TEST);
                if (discard) glEnable(GL_RASTERIZER_DISCARD);
            }
        }
    }

    private static boolean conforms() {
        int width = 257;
        int height = 61;
        java.nio.FloatBuffer values = org.lwjgl.BufferUtils.createFloatBuffer(width * height);
        java.util.Random random = new java.util.Random(263);
        // Edge values come first: 0, 1, the floats around 0.5 and just below 1, the smallest
        // subnormal and normal floats, and 2^-25, the float above it and 2^-24 near the shader's
        // cutoff.
        float[] edges = {0f, 1f, 0.5f, Math.nextDown(0.5f), Math.nextUp(0.5f),
                Math.nextDown(1f), Float.MIN_VALUE, Float.MIN_NORMAL,
                4f / (1 << 27), Math.nextUp(4f / (1 << 27)), 8f / (1 << 27)};
        for (int i = 0; i < values.capacity(); i++) {
            // Even indices take uniform floats in [0, 1); odd ones take bit patterns from 0
            // through 0x3f800000, the bits of 1.0f, spreading over subnormals too.
            values.put(i < edges.length ? edges[i]
                    : (i & 1) == 0 ? random.nextFloat() : Float.intBitsToFloat(random.nextInt(0x3f800001)));
        }
        values.flip();
        // Pack alignment 4 with no row length, skips or swap makes glGetTexImage write rows
        // tightly into the int buffers; the outer finally restores the old values.
        int[] keys = {GL_PACK_ALIGNMENT, GL_PACK_ROW_LENGTH, GL_PACK_SKIP_PIXELS,
                GL_PACK_SKIP_ROWS, GL_PACK_SWAP_BYTES};
        int[] old = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            old[i] = glGetInteger(keys[i]);
            glPixelStorei(keys[i], i == 0 ? 4 : 0);
        }
        try (GlScope scope = new GlScope();
             PixelUnpack unpack = new PixelUnpack()) {
            int source = glGenTextures();
            int reference = glGenTextures();
            int candidate = glGenTextures();
            int read = glGenFramebuffers();
            try {
                for (int target : new int[] {reference, candidate}) {
                    glBindTexture(GL_TEXTURE_2D, target);
                    glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT24, width, height, 0,
                            GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, (java.nio.ByteBuffer) null);
                }
                java.nio.IntBuffer expected = org.lwjgl.BufferUtils.createIntBuffer(width * height);
                java.nio.IntBuffer actual = org.lwjgl.BufferUtils.createIntBuffer(width * height);
                // The same source is checked first as 32-bit float depth, then as 24-bit, against
                // the driver's own conversion.
                for (int format : new int[] {GL_DEPTH_COMPONENT32F, GL_DEPTH_COMPONENT24}) {
                    glBindTexture(GL_TEXTURE_2D, source);
                    glTexImage2D(GL_TEXTURE_2D, 0, format, width, height, 0,
                            GL_DEPTH_COMPONENT, GL_FLOAT, values);
                    DepthState.bindFramebuffer(GL_FRAMEBUFFER, read);
                    glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, source, 0);
                    glDrawBuffer(GL_NONE);
                    glReadBuffer(GL_NONE);
                    if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) return false;
                    glBindTexture(GL_TEXTURE_2D, reference);
                    // With read bound as GL_FRAMEBUFFER, its depth attachment is the source of
                    // this reference copy into the bound texture.
                    glCopyTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
                    copy(read, candidate, 0, 0, width, height);
                    glBindTexture(GL_TEXTURE_2D, reference);
                    glGetTexImage(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, expected);
                    glBindTexture(GL_TEXTURE_2D, candidate);
                    glGetTexImage(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, actual);
                    for (int i = 0; i < values.capacity(); i++) {
                        if (expected.get(i) != actual.get(i)) return false;
                    }
                }
                return true;
            } finally {
                DepthState.forgetFramebuffer(read);
                glDeleteFramebuffers(read);
                for (int texture : new int[] {source, reference, candidate}) {
                    Textures.forget(texture);
                    glDeleteTextures(texture);
                }
            }
        } finally {
            for (int i = 0; i < keys.length; i++) glPixelStorei(keys[i], old[i]);
        }
    }

    /**
     * Zeroing every handle and clearing the cached answer makes the next copy rebuild and the next
     * supported() call test again.
     */
    public static void close() {
        if (program != 0) glDeleteProgram(program);
        if (vao != 0) glDeleteVertexArrays(vao);
        if (fbo != 0) {
            DepthState.forgetFramebuffer(fbo);
            glDeleteFramebuffers(fbo);
        }
        if (sampler != 0) glDeleteSamplers(sampler);
        sampler = fbo = vao = program = 0;
        supported = null;
    }
}
