/*
 * Draws volumetric clouds over the caller's framebuffer in a chain of three-vertex draws. The
 * chain copies scene depth into a texture, ray-marches clouds into a low-resolution colour plus
 * distance target, optionally filters that target with an edge-AA pass for "pixel_" styles, then
 * blends the result over the world. Shaders and noise textures are created on the first render
 * call, when program is still 0. The render targets are reallocated whenever the viewport size or
 * resolution divisor changes. Each GL state render changes is captured first and restored in its
 * finally block, and any exception sets failed, so later calls return false at once.
 */
package dev.cynevo;

import dev.brimevo.compat.DepthShader;
import dev.brimevo.compat.DepthState;
import dev.brimevo.compat.DepthTransport;
import dev.brimevo.compat.Environment;
import dev.brimevo.platform.AetherPlatform;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryStack;
import org.slf4j.LoggerFactory;

/**
 * Volumetric cloud pass rendered into a low-resolution target and
 * composited over the world.
 */
public final class CloudRenderer {
	/**
	 * Cloud ray-march program; 0 means initialize has not run yet, which render checks to trigger
	 * lazy setup.
	 */
	private static int program;
	private static int composite;
	/**
	 * Vertex array bound for every draw; no attributes are configured on it here.
	 */
	private static int vao;
	/**
	 * Full-viewport copy of the caller's depth buffer, while colorTexture and distanceTexture are
	 * sized to the low-resolution target.
	 */
	private static int depthTexture;
	private static int noiseTexture;
	private static int skyNoiseTexture;
	private static int framebuffer;
	private static int colorTexture;
	private static int distanceTexture;
	/**
	 * Cached sizes of the current render targets; render compares them against the new viewport
	 * and divisor to decide whether to reallocate.
	 */
	private static int width;
	private static int height;
	private static int lowWidth;
	private static int lowHeight;
	/**
	 * Set by render's catch block and never cleared here, so one failure disables the renderer for
	 * the rest of the session.
	 */
	private static boolean failed;
	private static boolean reported;
	/**
	 * Cleared whenever edge AA is off, so the AA log line is written again each time AA becomes
	 * active.
	 */
	private static boolean aaReported;
	private static int edgeResolve;
	private static int resolveFbo;
	private static int resolveColor;
	private static int resolveDepth;

	/**
	 * Returns -1 for a name the program lacks, and GL ignores glUniform calls with location -1, so
	 * missing uniforms are skipped silently.
	 */
	private static int uniform(int program, String name) { return GL32C.glGetUniformLocation(program, name); }

	/**
	 * Loads cloud.<name> from the classpath, and a missing resource throws so render disables
	 * itself. Only "frag" is post-processed: the karma source is loaded recursively and spliced in
	 * at the marker comment; if the marker is absent, replace leaves the text unchanged.
	 */
	private static String source(String name) throws Exception {
		try (InputStream in = CloudRenderer.class.getResourceAsStream("/assets/cynevo/shaders/cloud." + name)) {
			if (in == null) throw new IllegalStateException("Missing shader " + name);
			String source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return name.equals("frag") ? source.replace("// KARMA_CLOUD_FUNCTIONS", source("karma")) : source;
		}
	}

	/**
	 * Compiles one stage; on failure the shader is deleted and its info log becomes the exception
	 * message.
	 */
	private static int shader(int type, String source) {
		int id = GL32C.glCreateShader(type);
		GL32C.glShaderSource(id, source);
		GL32C.glCompileShader(id);
		if (GL32C.glGetShaderi(id, GL32C.GL_COMPILE_STATUS) == 0) {
			String log = GL32C.glGetShaderInfoLog(id);
			GL32C.glDeleteShader(id);
			throw new IllegalStateException(log);
		}
		return id;
	}

	/**
	 * Builds a program from the shared vertex shader and the named fragment source. Output
	 * locations must be bound before glLinkProgram because they only take effect at link time.
	 * dualCloudOutput routes cloudDistance to attachment 1 for the two-target framebuffers.
	 */
	private static int link(String fragment, boolean dualCloudOutput) throws Exception {
		int vertex = shader(GL32C.GL_VERTEX_SHADER, source("vert"));
		int fragmentId = 0, id = 0;
		try {
			fragmentId = shader(GL32C.GL_FRAGMENT_SHADER, source(fragment));
			id = GL32C.glCreateProgram();
			GL32C.glAttachShader(id, vertex);
			GL32C.glAttachShader(id, fragmentId);
			GL32C.glBindFragDataLocation(id, 0, "fragColor");
			if (dualCloudOutput) GL32C.glBindFragDataLocation(id, 1, "cloudDistance");
			GL32C.glLinkProgram(id);
			if (GL32C.glGetProgrami(id, GL32C.GL_LINK_STATUS) == 0) {
				String log = GL32C.glGetProgramInfoLog(id);
				GL32C.glDeleteProgram(id);
				throw new IllegalStateException(log);
			}
			return id;
		} finally {
			GL32C.glDeleteShader(vertex);
			if (fragmentId != 0) GL32C.glDeleteShader(fragmentId);
		}
	}

	/**
	 * Wraps texture uploads so client-memory pixel data is read as tightly packed rows. It saves
	 * every unpack parameter and the pixel-unpack buffer binding first, and restores them even
	 * when loading throws.
	 */
	private static void initialize() throws Exception {
		int[] snapshotPixelStates = {GL32C.GL_UNPACK_ALIGNMENT, GL32C.GL_UNPACK_ROW_LENGTH,
				GL32C.GL_UNPACK_IMAGE_HEIGHT, GL32C.GL_UNPACK_SKIP_PIXELS, GL32C.GL_UNPACK_SKIP_ROWS,
				GL32C.GL_UNPACK_SKIP_IMAGES, GL32C.GL_UNPACK_SWAP_BYTES, GL32C.GL_UNPACK_LSB_FIRST};
		int[] savedPixelStates = new int[snapshotPixelStates.length];
		for (int i = 0; i < snapshotPixelStates.length; i++) {
			savedPixelStates[i] = GL32C.glGetInteger(snapshotPixelStates[i]);
		}
		int pixelUnpackBuffer = GL32C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
		// With a pixel-unpack buffer bound, the upload pointers would be read as buffer offsets,
		// so the binding is cleared for the uploads.
		GL32C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
		// Alignment 1 and zero row length, skips, swap and LSB-first make GL read each buffer from
		// its first byte with no row padding.
		for (int name : snapshotPixelStates) GL32C.glPixelStorei(name, name == GL32C.GL_UNPACK_ALIGNMENT ? 1 : 0);
		try {
			initializeTextures();
		} finally {
			for (int i = 0; i < snapshotPixelStates.length; i++) {
				GL32C.glPixelStorei(snapshotPixelStates[i], savedPixelStates[i]);
			}
			GL32C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, pixelUnpackBuffer);
		}
	}

	/**
	 * Links all three programs, reserves the object names that render later sizes, and uploads
	 * both noise textures. Any missing or wrongly sized image throws.
	 */
	private static void initializeTextures() throws Exception {
		program = link("frag", true);
		composite = link("composite", false);
		edgeResolve = link("edgeaa", true);
		resolveFbo = GL32C.glGenFramebuffers();
		resolveColor = GL32C.glGenTextures();
		resolveDepth = GL32C.glGenTextures();
		vao = GL32C.glGenVertexArrays();
		depthTexture = GL32C.glGenTextures();
		framebuffer = GL32C.glGenFramebuffers();
		colorTexture = GL32C.glGenTextures();
		distanceTexture = GL32C.glGenTextures();
		try (InputStream in = CloudRenderer.class.getResourceAsStream("/assets/cynevo/textures/noise.png")) {
			if (in == null) throw new IllegalStateException("Missing noise.png");
			BufferedImage image = ImageIO.read(in);
			if (image == null || image.getWidth() != 512 || image.getHeight() != 512)
				throw new IllegalStateException("noise.png must be a 512x512 atlas of 64 slices");
			// 64×64×64 texels × 3 bytes gives 786,432 bytes, one RGB triple per voxel.
			ByteBuffer buffer = BufferUtils.createByteBuffer(64 * 64 * 64 * 3);
			for (int z = 0; z < 64; z++)
				for (int y = 0; y < 64; y++)
					for (int x = 0; x < 64; x++) {
						// The atlas holds 64 slices in an 8×8 grid. For example, slice z=10 sits
						// at column 10%8=2 and row 10/8=1, so voxel (x, y, 10) is read from pixel
						// (128+x, 64+y).
						int rgb = image.getRGB((z % 8) * 64 + x, (z / 8) * 64 + y);
						// getRGB packs ARGB into an int; the shifts keep red, green and blue as
						// the low byte of each, and alpha is dropped.
						buffer.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb);
					}
			// flip sets the limit to the bytes written and the position back to 0, so the upload
			// reads the whole volume.
			buffer.flip();
			noiseTexture = GL32C.glGenTextures();
			GL32C.glBindTexture(GL32C.GL_TEXTURE_3D, noiseTexture);
			GL32C.glTexImage3D(GL32C.GL_TEXTURE_3D, 0, GL32C.GL_RGB8, 64, 64, 64, 0,
					GL32C.GL_RGB, GL32C.GL_UNSIGNED_BYTE, buffer);
			// The trilinear minification filter needs the mip chain generated just below; without
			// it the texture would be incomplete for sampling.
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_3D, GL32C.GL_TEXTURE_MIN_FILTER,
					GL32C.GL_LINEAR_MIPMAP_LINEAR);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_3D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_LINEAR);
			GL32C.glGenerateMipmap(GL32C.GL_TEXTURE_3D);
			// Repeat wrapping lets the noise tile over coordinates outside 0..1.
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_3D, GL32C.GL_TEXTURE_WRAP_S, GL32C.GL_REPEAT);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_3D, GL32C.GL_TEXTURE_WRAP_T, GL32C.GL_REPEAT);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_3D, GL32C.GL_TEXTURE_WRAP_R, GL32C.GL_REPEAT);
		}
		try (InputStream image512 = CloudRenderer.class.getResourceAsStream(
				"/assets/cynevo/textures/skyblocks/noise.png")) {
			if (image512 == null) throw new IllegalStateException("Missing Sky Blocks noise.png");
			BufferedImage dense = ImageIO.read(image512);
			if (dense == null || dense.getWidth() != 512 || dense.getHeight() != 512)
				throw new IllegalStateException("Sky Blocks noise.png must be 512x512");
			// Copied exactly; no histogram fitting or contrast stretch is applied.
			ByteBuffer pixels = BufferUtils.createByteBuffer(512 * 512 * 3);
			for (int y = 0; y < 512; y++)
				for (int x = 0; x < 512; x++) {
					int rgb = dense.getRGB(x, y);
					pixels.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb);
				}
			pixels.flip();
			skyNoiseTexture = GL32C.glGenTextures();
			GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, skyNoiseTexture);
			GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, GL32C.GL_RGB8, 512, 512, 0, GL32C.GL_RGB,
					GL32C.GL_UNSIGNED_BYTE, pixels);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_LINEAR);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_LINEAR);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_S, GL32C.GL_REPEAT);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_T, GL32C.GL_REPEAT);
			LoggerFactory.getLogger("CyneVo").info(
					"Sky Blocks noise.png loaded: 512x512 RGB8, static density/height lookup");
		}
	}

	/**
	 * Allocates storage with no initial data; the pointer 0L means "no data" only while no
	 * pixel-unpack buffer is bound, which is why the binding is cleared and restored around the
	 * call. The GL_FLOAT type has no effect because nothing is uploaded.
	 */
	private static void texture2D(int id, int internal, int format, int w, int h, int filter) {
		int pixelUnpackBuffer = GL32C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
		GL32C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
		try {
			GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, id);
			GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0, internal, w, h, 0, format, GL32C.GL_FLOAT, 0L);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, filter);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, filter);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_S, GL32C.GL_CLAMP_TO_EDGE);
			GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_T, GL32C.GL_CLAMP_TO_EDGE);
		} finally {
			GL32C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, pixelUnpackBuffer);
		}
	}

	/**
	 * Leaves the given unit active, which callers rely on or reset afterwards.
	 */
	private static void bind(int unit, int texture) {
		GL32C.glActiveTexture(GL32C.GL_TEXTURE0 + unit);
		GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, texture);
	}

	private static void enable(int capability, boolean value) {
		if (value) GL32C.glEnable(capability); else GL32C.glDisable(capability);
	}

	/**
	 * Returns true only once the composite draw has been issued. It returns false when clouds are
	 * disabled, after a failure, without a level, when the iris mod is loaded, when the
	 * environment reports a NaN cloud height, or for an empty viewport.
	 */
	public static boolean render(Matrix4f view, Matrix4f projection, float delta, double x, double y, double z) {
		Minecraft client = Minecraft.getInstance();
		CloudConfig config = CloudConfig.get();
		CloudConfig.StyleSettings settings = config.current();
		if (!settings.enabled || failed || client.level == null || AetherPlatform.getInstance().isModLoaded("iris")) return false;
		float cloudHeight = Environment.cloudHeight(client.level);
		if (Float.isNaN(cloudHeight)) return false;
		int oldProgram = GL32C.glGetInteger(GL32C.GL_CURRENT_PROGRAM);
		int oldVao = GL32C.glGetInteger(GL32C.GL_VERTEX_ARRAY_BINDING);
		int oldActiveTexture = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
		int oldFramebuffer = GL32C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
		int oldReadFramebuffer = GL32C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
		// Texture units 0–2 are the ones this pass rebinds, so only their 2D bindings are saved.
		int[] texture2DUnits = new int[3];
		for (int unit = 0; unit < texture2DUnits.length; unit++) {
			GL32C.glActiveTexture(GL32C.GL_TEXTURE0 + unit);
			texture2DUnits[unit] = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D);
		}
		// The 3D noise texture lives on unit 1, so the old 3D binding is read there and restored
		// there.
		GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
		int old3D = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_3D);
		int srcRgb = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_RGB);
		int dstRgb = GL32C.glGetInteger(GL32C.GL_BLEND_DST_RGB);
		int srcAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_SRC_ALPHA);
		int dstAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_DST_ALPHA);
		int eqRgb = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_RGB);
		int eqAlpha = GL32C.glGetInteger(GL32C.GL_BLEND_EQUATION_ALPHA);
		boolean blend = GL32C.glIsEnabled(GL32C.GL_BLEND), depth = GL32C.glIsEnabled(GL32C.GL_DEPTH_TEST);
		boolean cull = GL32C.glIsEnabled(GL32C.GL_CULL_FACE), depthMask = GL32C.glGetBoolean(GL32C.GL_DEPTH_WRITEMASK);
		boolean scissor = GL32C.glIsEnabled(GL32C.GL_SCISSOR_TEST);
		int[] viewport = new int[4];
		GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, viewport);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// Lazy setup runs inside the try so a shader or texture failure reaches the catch and
			// disables the renderer.
			if (program == 0) initialize();
			int w = viewport[2], h = viewport[3];
			if (w <= 0 || h <= 0) return false;
			// Edge AA applies only to styles whose name starts with "pixel_".
			boolean wantsEdgeAA = settings.edgeAA && config.cloudStyle.startsWith("pixel_");
			// Edge AA caps the resolution divisor at 2.
			int divisor = wantsEdgeAA ? Math.min(2, settings.resolutionDivisor)
					: settings.resolutionDivisor;
			// Ceiling division so the low target covers every pixel. For example, 1921 wide with
			// divisor 3 gives (1921+2)/3 = 641.
			int nextLowWidth = Math.max(1, (w + divisor - 1) / divisor);
			int nextLowHeight = Math.max(1, (h + divisor - 1) / divisor);
			// texture2D binds onto the active unit; unit 0 is selected so only a binding that
			// finally restores is overwritten.
			GL32C.glActiveTexture(GL32C.GL_TEXTURE0);
			// Reallocates only when a size changes, and rechecks completeness of both framebuffers
			// after each resize.
			if (w != width || h != height || nextLowWidth != lowWidth || nextLowHeight != lowHeight) {
				width = w; height = h; lowWidth = nextLowWidth; lowHeight = nextLowHeight;
				texture2D(depthTexture, GL32C.GL_DEPTH_COMPONENT24, GL32C.GL_DEPTH_COMPONENT,
						w, h, GL32C.GL_NEAREST);
				texture2D(colorTexture, GL32C.GL_RGBA16F, GL32C.GL_RGBA,
						nextLowWidth, nextLowHeight, GL32C.GL_NEAREST);
				texture2D(distanceTexture, GL32C.GL_R32F, GL32C.GL_RED,
						nextLowWidth, nextLowHeight, GL32C.GL_NEAREST); // exact samples
				GL32C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
				GL32C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
						GL32C.GL_TEXTURE_2D, colorTexture, 0);
				GL32C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT1,
						GL32C.GL_TEXTURE_2D, distanceTexture, 0);
				GL32C.glDrawBuffers(new int[]{GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_COLOR_ATTACHMENT1});
				if (GL32C.glCheckFramebufferStatus(GL30C.GL_DRAW_FRAMEBUFFER)
						!= GL32C.GL_FRAMEBUFFER_COMPLETE)
					throw new IllegalStateException("Incomplete cloud framebuffer");
				texture2D(resolveColor, GL32C.GL_RGBA16F, GL32C.GL_RGBA,
						nextLowWidth, nextLowHeight, GL32C.GL_NEAREST);
				texture2D(resolveDepth, GL32C.GL_R32F, GL32C.GL_RED,
						nextLowWidth, nextLowHeight, GL32C.GL_NEAREST);
				GL32C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, resolveFbo);
				GL32C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
						GL32C.GL_TEXTURE_2D, resolveColor, 0);
				GL32C.glFramebufferTexture2D(GL30C.GL_DRAW_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT1,
						GL32C.GL_TEXTURE_2D, resolveDepth, 0);
				GL32C.glDrawBuffers(new int[]{GL30C.GL_COLOR_ATTACHMENT0, GL30C.GL_COLOR_ATTACHMENT1});
				if (GL32C.glCheckFramebufferStatus(GL30C.GL_DRAW_FRAMEBUFFER)
						!= GL32C.GL_FRAMEBUFFER_COMPLETE)
					throw new IllegalStateException("Incomplete edge-AA framebuffer");
			}
			// The caller's draw framebuffer is made the read source so the depth copy takes the
			// scene just drawn.
			GL32C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, oldFramebuffer);
			DepthState.markCopied(depthTexture, DepthState.reverseFor(oldFramebuffer));
			bind(0, depthTexture);
			// The plain path copies the depth component of the viewport region into depthTexture
			// at (0,0); DepthTransport.copy is used instead when it reports support and REFERENCE
			// is false.
			if (DepthTransport.REFERENCE || !DepthTransport.supported()) {
				GL32C.glCopyTexSubImage2D(GL32C.GL_TEXTURE_2D, 0, 0, 0, viewport[0], viewport[1], w, h);
			} else {
				DepthTransport.copy(oldFramebuffer, depthTexture, viewport[0], viewport[1], w, h);
			}
			GL32C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, oldReadFramebuffer);
			GL32C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
			// The ray-march writes every low-resolution texel unconditionally, so scissor, depth
			// test, depth writes, culling and blending are all switched off.
			GL32C.glViewport(0, 0, nextLowWidth, nextLowHeight); GL32C.glDisable(GL32C.GL_SCISSOR_TEST);
			GL32C.glDisable(GL32C.GL_DEPTH_TEST); GL32C.glDepthMask(false);
			GL32C.glDisable(GL32C.GL_CULL_FACE); GL32C.glDisable(GL32C.GL_BLEND);
			GL32C.glUseProgram(program); GL32C.glBindVertexArray(vao); GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
			GL32C.glBindTexture(GL32C.GL_TEXTURE_3D, noiseTexture);
			// The inverse of projection×view goes to both the cloud and composite programs; the
			// buffer comes from the MemoryStack frame, so it stays valid until the try block ends.
			Matrix4f inverse = new Matrix4f(projection).mul(view).invert();
			FloatBuffer matrix = stack.mallocFloat(16); inverse.get(matrix);
			GL32C.glUniformMatrix4fv(uniform(program, "inverseVP"), false, matrix);
			// Wrapping x and z keeps the value small enough for float to hold its fraction far
			// from the origin. Java's % keeps the sign, so 123456.7 becomes 3456.7 and -45000
			// becomes -5000.
			GL32C.glUniform3f(uniform(program, "camera"),
					(float) (x % 40000.0),
					(float) y,
					(float) (z % 40000.0));
			Vec3 cloudColor = Environment.cloudsColor(client.level, delta);
			GL32C.glUniform3f(uniform(program, "cloudColor"), (float) cloudColor.x, (float) cloudColor.y, (float) cloudColor.z);
			// skyAngle is a fraction of a full turn, scaled here to radians.
			float angle = Environment.skyAngle(client.level, delta) * (float) (Math.PI * 2.0);
			// Below the horizon both direction components are negated, so the y component stays
			// non-negative. At angle π, cos is -1 and the direction becomes roughly (0, 1, 0),
			// while sunAltitude still receives the signed -1.
			float horizon = Math.cos(angle) >= 0.0 ? 1.0F : -1.0F;
			GL32C.glUniform1f(uniform(program, "sunAltitude"), (float) Math.cos(angle));
			Vec3 sky = Environment.skyColor(client.level, new Vec3(x, y, z), delta);
			GL32C.glUniform3f(uniform(program, "skyColor"), (float) sky.x, (float) sky.y, (float) sky.z);
			GL32C.glUniform3f(uniform(program, "sunDirection"), -(float) Math.sin(angle) * horizon, (float) Math.cos(angle) * horizon, 0.0F);
			// Ticks wrap every 240000 and are divided by 20 to give seconds. For example, game
			// time 240005 with delta 0.5 gives 5.5/20 = 0.275.
			GL32C.glUniform1f(uniform(program, "time"), (client.level.getGameTime() % 240000L + delta) / 20.0F);
			GL32C.glUniform1f(uniform(program, "rain"), client.level.getRainLevel(delta));
			GL32C.glUniform1f(uniform(program, "thunder"), client.level.getThunderLevel(delta));
			GL32C.glUniform1f(uniform(program, "pixelEdgeSoftness"), settings.edgeSoftness);
			GL32C.glUniform1f(uniform(program, "pixelDensity"), settings.coverage);
			GL32C.glUniform1f(uniform(program, "pixelOpacity"), settings.opacity);
			GL32C.glUniform1f(uniform(program, "pixelBlockSize"), 24.0F);
			GL32C.glUniform1f(uniform(program, "cloudOpacity"), settings.opacity);
			GL32C.glUniform1f(uniform(program, "cloudCoverage"), settings.coverage);
			boolean cirrus = config.cloudStyle.equals("cirrus"), towers = config.cloudStyle.equals("cumulus_towers");
			boolean banks = config.cloudStyle.equals("stratocumulus");
			boolean storm = config.cloudStyle.equals("cumulonimbus");
			boolean thinHigh = config.cloudStyle.equals("altocumulus");
			boolean pixel = config.cloudStyle.equals("pixel_cumulus");
			boolean softSky = config.cloudStyle.equals("pixel_softblocks");
			boolean softBillow = config.cloudStyle.equals("pixel_billows");
			boolean terrace = config.cloudStyle.equals("pixel_terraces");
			boolean painted = config.cloudStyle.equals("pixel_painted");
			boolean ink = config.cloudStyle.equals("pixel_ink");
			// The first matching name wins; any unrecognised style maps to 0.
			int styleId = cirrus ? 1 : towers ? 2 : banks ? 3 : storm ? 4
					: thinHigh ? 5 : pixel ? 6 : softSky ? 7 : softBillow ? 8
					: terrace ? 9 : painted ? 10 : ink ? 11 : 0;
			GL32C.glUniform1i(uniform(program, "cloudStyle"), styleId);
			GL32C.glUniform1f(uniform(program, "cloudThickness"), settings.thickness);
			GL32C.glUniform1f(uniform(program, "cloudScale"), settings.scale);
			// Cirrus and altocumulus are raised over the environment's cloud height, for example
			// 192 becomes 332 for cirrus. Pixel styles use fixed absolute heights that ignore
			// cloudHeight.
			float styledBaseHeight = cloudHeight + (cirrus ? 140.0F : thinHigh ? 90.0F : 0.0F);
			float baseHeight = ink ? 200.0F : painted ? 196.0F
					: terrace ? 188.0F
					: pixel ? 176.0F
					: softSky || softBillow ? 176.0F : styledBaseHeight;
			GL32C.glUniform1f(uniform(program, "baseHeight"), baseHeight);
			GL32C.glUniform1i(uniform(program, "steps"), settings.steps);
			// Units match the sampler uniforms: 0 scene depth, 1 the 3D noise volume, 2 the sky
			// noise.
			bind(2, skyNoiseTexture);
			GL32C.glUniform1i(uniform(program, "skyNoise"), 2);
			GL32C.glUniform1i(uniform(program, "sceneDepth"), 0); GL32C.glUniform1i(uniform(program, "noiseVolume"), 1);
			DepthShader.bindCloud();
			DepthShader.drawArrays(GL32C.GL_TRIANGLES, 0, 3);
			// The composite reads the raw targets unless the AA pass replaces them with its
			// resolved copies.
			int compositeColor = colorTexture, compositeDepth = distanceTexture;
			if (wantsEdgeAA) {
				// Filter the low-resolution clouds before compositing.
				GL32C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, resolveFbo);
				GL32C.glUseProgram(edgeResolve);
				bind(0, colorTexture); bind(1, distanceTexture);
				GL32C.glUniform1i(uniform(edgeResolve, "currentClouds"), 0);
				GL32C.glUniform1i(uniform(edgeResolve, "currentDistance"), 1);
				DepthShader.bindCloud();
				DepthShader.drawArrays(GL32C.GL_TRIANGLES, 0, 3);
				compositeColor = resolveColor; compositeDepth = resolveDepth;
				if (!aaReported) {
					aaReported = true;
					LoggerFactory.getLogger("CyneVo").info(
							"Cloud edge AA active: fixed-grid spatial filter at {}x{}",
							nextLowWidth, nextLowHeight);
				}
			} else aaReported = false;
			// The composite draws at full viewport size into the caller's framebuffer, sampling
			// the cloud, distance and full-resolution depth textures.
			GL32C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, oldFramebuffer);
			GL32C.glViewport(viewport[0], viewport[1], w, h); GL32C.glUseProgram(composite);
			bind(0, compositeColor); bind(1, compositeDepth); bind(2, depthTexture);
			GL32C.glUniform1i(uniform(composite, "inkStyle"), ink ? 1 : 0);
			GL32C.glUniform1i(uniform(composite, "clouds"), 0);
			GL32C.glUniform1i(uniform(composite, "cloudDistanceTexture"), 1);
			GL32C.glUniform1i(uniform(composite, "sceneDepth"), 2);
			GL32C.glUniformMatrix4fv(uniform(composite, "inverseVP"), false, matrix);
			// Treats the composite output as premultiplied, so dst = src + dst×(1−srcA). For
			// example, src 0.4 with alpha 0.5 over dst 1.0 gives 0.9.
			GL32C.glEnable(GL32C.GL_BLEND); GL32C.glBlendEquation(GL32C.GL_FUNC_ADD);
			GL32C.glBlendFuncSeparate(GL32C.GL_ONE, GL32C.GL_ONE_MINUS_SRC_ALPHA,
					GL32C.GL_ONE, GL32C.GL_ONE_MINUS_SRC_ALPHA);
			DepthShader.bindCloud();
			DepthShader.drawArrays(GL32C.GL_TRIANGLES, 0, 3);
			// Logs once per session, on the first successful frame.
			if (!reported) {
				reported = true;
				LoggerFactory.getLogger("CyneVo").info(
						"Texture clouds active: style={}, {}x{}, {} steps, noise.png loaded",
						config.cloudStyle, nextLowWidth, nextLowHeight, settings.steps);
				LoggerFactory.getLogger("CyneVo").info("Settings title resolved: {}",
						Component.translatable("cynevo.title").getString());
			}
			return true;
		} catch (Exception error) {
			failed = true; LoggerFactory.getLogger("CyneVo").error("Cloud renderer disabled; vanilla clouds restored", error); return false;
		} finally {
			GL32C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, oldFramebuffer);
			GL32C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, oldReadFramebuffer);
			GL32C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]); GL32C.glUseProgram(oldProgram);
			GL32C.glBindVertexArray(oldVao); GL32C.glActiveTexture(GL32C.GL_TEXTURE1);
			GL32C.glBindTexture(GL32C.GL_TEXTURE_3D, old3D);
			for (int unit = 0; unit < texture2DUnits.length; unit++) bind(unit, texture2DUnits[unit]);
			GL32C.glActiveTexture(oldActiveTexture); GL32C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
			GL32C.glBlendEquationSeparate(eqRgb, eqAlpha); enable(GL32C.GL_BLEND, blend); enable(GL32C.GL_DEPTH_TEST, depth);
			enable(GL32C.GL_CULL_FACE, cull); enable(GL32C.GL_SCISSOR_TEST, scissor);
			GL32C.glDepthMask(depthMask);
		}
	}

}
