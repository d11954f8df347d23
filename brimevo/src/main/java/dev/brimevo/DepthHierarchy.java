/*
 * Builds a min-depth pyramid from a source depth texture: level 0 copies the source into a
 * power-of-two R32F texture, padding with 1.0, and each higher level stores the minimum of a 2x2
 * block of the level below. Every level is drawn with a fullscreen triangle into a full-size
 * scratch texture attached to a private framebuffer, then copied into the matching mip of the
 * pyramid texture. update() saves the GL state it touches and restores it in its finally block.
 * Textures are rebuilt when the padded size changes; close() frees everything so the next update
 * starts over.
 */
package dev.brimevo;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Builds a min-depth mip pyramid from a depth texture via raster passes. */
public final class DepthHierarchy {
    /**
     * Zero handles and sizes mean not yet created.
     */
    private static int program, texture, scratch, fbo, vao, width, height, levels;

    public static int texture() { return texture; } public static int width() { return width; } public static int height() { return height; }
    /**
     * Smallest power of two not below v, e.g. 1920 gives 2048; values of 1 or less give 1.
     */
    private static int powerOfTwo(int v) { int n = 1; while (n < v) n <<= 1; return n; }
    /**
     * Nearest filtering and edge clamping for whichever texture is bound.
     */
    private static void parameters() {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }

    public static void update(int sourceDepth, int sourceWidth, int sourceHeight) {
        // Texture unit 0 is made active before reading the 2D binding, so oldTexture is the one on
        // unit 0, which the passes below rebind.
        RenderSystem.assertOnRenderThread(); int oldProgram=GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), oldVao=GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING), oldDraw=GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), oldRead=GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING), oldActive=GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE); RenderSystem.activeTexture(GL13.GL_TEXTURE0); int oldTexture=GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D); int[] viewport=new int[4]; GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport); boolean depthTest=GL11.glIsEnabled(GL11.GL_DEPTH_TEST), blend=GL11.glIsEnabled(GL11.GL_BLEND), depthMask=GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // The program and VAO are created on first use.
        try { if (program==0) compile(); int w=powerOfTwo(sourceWidth), h=powerOfTwo(sourceHeight);
            // levels = 1 + floor(log2(max side)); e.g. 2048x1024 gives 12 levels, the last clamped
            // to 1x1.
            if (w!=width || h!=height || texture==0) { releaseTextures(); width=w; height=h; levels=1+(int)(Math.log(Math.max(w,h))/Math.log(2.0));
                // Storage for every level is defined before switching to a mipmap filter, and
                // MAX_LEVEL stops sampling past the last level.
                texture=GL11.glGenTextures(); RenderSystem.bindTexture(texture); parameters(); for(int level=0; level<levels; level++) GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL30.GL_R32F, Math.max(1,w>>level), Math.max(1,h>>level), 0, GL30.GL_RED, GL11.GL_FLOAT, (ByteBuffer) null); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST); GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, levels-1);
                // Scratch is the render target at level-0 size; each pass draws into its
                // lower-left lw x lh corner.
                scratch=GL11.glGenTextures(); RenderSystem.bindTexture(scratch); parameters(); GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, w, h, 0, GL30.GL_RED, GL11.GL_FLOAT, (ByteBuffer) null);
                // The framebuffer is made once and reused; only its attachment changes on resize.
                if (fbo==0) fbo=GL30.glGenFramebuffers(); DepthState.bindFramebuffer(GL30.GL_FRAMEBUFFER, fbo); GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, scratch, 0);
                if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER)!=GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Incomplete SSSR depth FBO"); }
            // SourceSize holds the true source size so level 0 can write 1.0 for padded pixels
            // past it.
            DepthState.bindFramebuffer(GL30.GL_FRAMEBUFFER, fbo); RenderSystem.disableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableBlend(); GL20.glUseProgram(program); GL30.glBindVertexArray(vao); GL20.glUniform1i(GL20.glGetUniformLocation(program,"Source"),0); GL20.glUniform2i(GL20.glGetUniformLocation(program,"SourceSize"), sourceWidth, sourceHeight); int first=GL20.glGetUniformLocation(program,"FirstLevel"), lod=GL20.glGetUniformLocation(program,"SourceLevel");
            // Level 0 reads the source depth, later levels read the pyramid at level-1 while
            // rendering into scratch, then the pyramid is rebound because the copy writes to the
            // bound texture.
            for(int level=0; level<levels; level++) { int lw=Math.max(1,w>>level), lh=Math.max(1,h>>level); RenderSystem.viewport(0,0,lw,lh); RenderSystem.bindTexture(level==0 ? sourceDepth : texture); GL20.glUniform1i(first, level==0 ? 1 : 0); GL20.glUniform1i(lod, Math.max(0,level-1)); DepthShader.drawArrays(GL11.GL_TRIANGLES,0,3); RenderSystem.bindTexture(texture); GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D,level,0,0,0,0,lw,lh); }
        } finally { GL30.glBindVertexArray(oldVao); GL20.glUseProgram(oldProgram); DepthState.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldDraw); DepthState.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldRead); RenderSystem.viewport(viewport[0],viewport[1],viewport[2],viewport[3]); RenderSystem.depthMask(depthMask); if(depthTest) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest(); if(blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend(); RenderSystem.bindTexture(oldTexture); RenderSystem.activeTexture(oldActive); }
    }

    /**
     * Compiles adapted source and throws the info log on failure after deleting the shader.
     */
    private static int shader(int type, String source) { int id=GL20.glCreateShader(type); GL20.glShaderSource(id, DepthShader.adapt(source)); GL20.glCompileShader(id); if (GL20.glGetShaderi(id,GL20.GL_COMPILE_STATUS)==GL11.GL_FALSE){ String error=GL20.glGetShaderInfoLog(id); GL20.glDeleteShader(id); throw new IllegalStateException(error);} return id; }
    private static void compile() {
        // IDs 0, 1, 2 give (0,0), (2,0), (0,2), i.e. clip corners (-1,-1), (3,-1), (-1,3), one
        // triangle covering the viewport.
        String vs="#version 150\nvoid main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);gl_Position=vec4(p*2-1,0,1);}";
        // Clamping to limit keeps odd-sized levels from reading past the edge; e.g. a 3-wide level
        // feeding pixel 1 reads columns 2 and 2 again.
        String fs="#version 150\nuniform sampler2D Source;\nuniform ivec2 SourceSize;\nuniform int SourceLevel;\nuniform bool FirstLevel;\nout float Depth;\nvoid main(){\n ivec2 pixel=ivec2(gl_FragCoord.xy);Depth=1.0;\n if(FirstLevel){if(all(lessThan(pixel,SourceSize)))Depth=texelFetch(Source,pixel,0).r;}\n else{\n  ivec2 p=pixel*2,limit=textureSize(Source,SourceLevel)-1;\n  Depth=min(min(texelFetch(Source,min(p,limit),SourceLevel).r,texelFetch(Source,min(p+ivec2(1,0),limit),SourceLevel).r),\n            min(texelFetch(Source,min(p+ivec2(0,1),limit),SourceLevel).r,texelFetch(Source,min(p+ivec2(1,1),limit),SourceLevel).r));\n }\n}\n";
        // Shader objects are deleted once linking is tried; the empty VAO serves the
        // attribute-free draw.
        int v=shader(GL20.GL_VERTEX_SHADER,vs); int f=0; try { f=shader(GL20.GL_FRAGMENT_SHADER,fs); program=GL20.glCreateProgram(); GL20.glAttachShader(program,v); GL20.glAttachShader(program,f); GL20.glLinkProgram(program); if(GL20.glGetProgrami(program,GL20.GL_LINK_STATUS)==GL11.GL_FALSE) throw new IllegalStateException(GL20.glGetProgramInfoLog(program)); vao=GL30.glGenVertexArrays(); BrimeVo.LOG.info("AMD SSSR raster depth backend: {} / {}", GL11.glGetString(GL11.GL_VERSION), GL11.glGetString(GL11.GL_RENDERER)); } finally { GL20.glDeleteShader(v); if(f!=0) GL20.glDeleteShader(f); }
    }
    /**
     * Zeroed handles make the next update reallocate.
     */
    private static void releaseTextures() { if(texture!=0) RenderSystem.deleteTexture(texture); if(scratch!=0) RenderSystem.deleteTexture(scratch); scratch=0; texture=0; }
    /**
     * Resetting sizes and handles forces the next update to recompile and rebuild.
     */
    public static void close() { releaseTextures(); if(program!=0) GL20.glDeleteProgram(program); if(fbo!=0) GL30.glDeleteFramebuffers(fbo); if(vao!=0) GL30.glDeleteVertexArrays(vao); levels=0; height=0; width=0; vao=0; fbo=0; program=0; }
}
