package dev.cynevo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.brimevo.platform.AetherPlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud style settings in config/cynevo.json. Every style keeps its own settings, and each tab
 * (volume, pixel) remembers the style last chosen in it. Loaded once, on the first get(); the
 * screen edits the shared instance in place and the renderer reads it in the same frame.
 */
public final class CloudConfig {
	private static final Logger LOG = LoggerFactory.getLogger("CyneVo");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Indices match the cloudStyle uniform of CloudRenderer: 0 to 5 are the volume styles, 6 to 11
	 * the pixel styles. CloudDetail relies on 0 to 5 and on pixel_billows being 8.
	 */
	public static final List<String> STYLE_IDS = List.of(
			"cumulus", "cirrus", "cumulus_towers", "stratocumulus", "cumulonimbus", "altocumulus",
			"pixel_cumulus", "pixel_softblocks", "pixel_billows", "pixel_terraces", "pixel_painted", "pixel_ink");

	public String cloudStyle = "cumulus";
	// Last style chosen in each tab, so selectCategory returns to it.
	private String volumeStyle = "cumulus";
	private String pixelStyle = "pixel_cumulus";
	/**
	 * load() fills every id of STYLE_IDS, in list order, before returning, so current()'s cumulus
	 * fallback always finds an entry.
	 */
	private Map<String, StyleSettings> styles = new LinkedHashMap<>();
	// Set while saves fail, so a failing disk is logged once rather than on every slider step.
	private transient boolean saveFailing;

	public static final class StyleSettings {
		public boolean enabled = true;
		public boolean edgeAA;
		public float opacity;
		public float coverage;
		/** Pixel styles only: 0 gives hard block edges, 3 the softest. */
		public float edgeSoftness;
		/** Depth of the cloud layer in blocks. */
		public float thickness;
		/** Horizontal size of the cloud shapes; 1 is the style's natural size. */
		public float scale;
		/** The clouds render at 1/divisor of the screen resolution. */
		public int resolutionDivisor;
		/** Ray-march samples through the layer. */
		public int steps;
	}

	/**
	 * Holder idiom: load() runs once, during class initialization on the first get(), and the JVM
	 * makes that initialization thread-safe.
	 */
	private static final class Holder {
		static final CloudConfig INSTANCE = load();
	}

	public static CloudConfig get() {
		return Holder.INSTANCE;
	}

	/** The stored settings of the current style; edits to it are live. */
	public StyleSettings current() {
		StyleSettings settings = styles.get(cloudStyle);
		// cloudStyle is a public field; an unknown name renders as cumulus, so it reads cumulus too.
		return settings != null ? settings : styles.get("cumulus");
	}

	/** Switches to the volume or pixel tab's last style; the open tab stays as it is. */
	public void selectCategory(boolean pixel) {
		if (pixel != isPixel(cloudStyle)) cloudStyle = pixel ? pixelStyle : volumeStyle;
	}

	public void selectStyle(String id) {
		if (!STYLE_IDS.contains(id)) return;
		cloudStyle = id;
		if (isPixel(id)) pixelStyle = id; else volumeStyle = id;
	}

	/** Writes the whole config; false when the file could not be written. */
	public boolean save() {
		try {
			Path path = file();
			Files.createDirectories(path.getParent());
			// Gson writes cloudStyle, volumeStyle, pixelStyle and styles; saveFailing is transient
			// and is left out.
			Files.writeString(path, GSON.toJson(this));
			saveFailing = false;
			return true;
		} catch (Exception error) {
			// Only the first failure in a run of failures is logged; a later success clears the
			// flag, so a new failure logs again.
			if (!saveFailing) LOG.warn("Cannot save cloud settings", error);
			saveFailing = true;
			return false;
		}
	}

	private static Path file() {
		return AetherPlatform.getInstance().getConfigDir().resolve("cynevo.json");
	}

	private static boolean isPixel(String id) {
		return id.startsWith("pixel_");
	}

	/**
	 * A missing file gives the defaults. A file that cannot be read or parsed also gives the
	 * defaults, with a warning; the file is left alone until the next save.
	 */
	private static CloudConfig load() {
		CloudConfig config = new CloudConfig();
		JsonObject stored = new JsonObject();
		try {
			Path path = file();
			if (Files.exists(path)) {
				JsonElement root = JsonParser.parseString(Files.readString(path));
				// A root that is valid JSON but not an object, such as an array, is ignored
				// without a warning, and the defaults apply.
				if (root.isJsonObject()) stored = root.getAsJsonObject();
			}
		} catch (Exception error) {
			LOG.warn("Cannot read cloud settings, using defaults", error);
			stored = new JsonObject();
		}
		JsonObject storedStyles = stored.has("styles") && stored.get("styles").isJsonObject()
				? stored.getAsJsonObject("styles") : new JsonObject();
		for (String id : STYLE_IDS) {
			StyleSettings settings = defaults(id);
			if (storedStyles.has(id) && storedStyles.get(id).isJsonObject()) {
				// Stored values are laid over the style's defaults, so a field missing from the
				// file keeps that style's default. A malformed entry leaves the defaults.
				try {
					JsonObject merged = GSON.toJsonTree(settings).getAsJsonObject();
					// A null entry is skipped, so it keeps the default as a missing one does.
					storedStyles.getAsJsonObject(id).entrySet().forEach(e -> {
						if (!e.getValue().isJsonNull()) merged.add(e.getKey(), e.getValue());
					});
					StyleSettings read = GSON.fromJson(merged, StyleSettings.class);
					if (read != null) settings = read;
				} catch (Exception error) {
					LOG.warn("Bad cloud settings for {}, using defaults", id, error);
				}
			}
			// Clamping runs after the merge against a fresh copy of the defaults, so NaN or
			// infinite stored floats fall back to that style's default.
			clamp(settings, defaults(id), isPixel(id));
			config.styles.put(id, settings);
		}
		config.volumeStyle = styleId(stored, "volumeStyle", "cumulus", true);
		config.pixelStyle = styleId(stored, "pixelStyle", "pixel_cumulus", true);
		// The open style is also its tab's remembered one.
		config.selectStyle(styleId(stored, "cloudStyle", "cumulus", false));
		LOG.info("Cloud settings loaded: style={}", config.cloudStyle);
		return config;
	}

	/**
	 * A stored style id, or the fallback when it is missing or unknown, or, with sameSection, from
	 * the other tab than the fallback.
	 */
	private static String styleId(JsonObject stored, String key, String fallback, boolean sameSection) {
		try {
			// A non-string value makes getAsString throw, or yields text such as "3" that is not a
			// style id; either way the fallback is returned.
			String id = stored.has(key) ? stored.get(key).getAsString() : fallback;
			return STYLE_IDS.contains(id) && (!sameSection || isPixel(id) == isPixel(fallback)) ? id : fallback;
		} catch (Exception error) {
			return fallback;
		}
	}

	/**
	 * Clamps to the settings screen's slider ranges (the sliders assume their value is in range).
	 * Values without a slider are kept usable: the renderer divides by the divisor, and a
	 * non-positive thickness or scale draws nothing.
	 */
	private static void clamp(StyleSettings s, StyleSettings fallback, boolean pixel) {
		s.opacity = bounded(s.opacity, 0.15f, 1f, fallback.opacity);
		// For example, a stored coverage of 0.95 becomes 0.80 for a pixel style and 0.90 for a
		// volume style.
		s.coverage = bounded(s.coverage, pixel ? 0.10f : 0.20f, pixel ? 0.80f : 0.90f, fallback.coverage);
		s.edgeSoftness = bounded(s.edgeSoftness, 0f, 3f, fallback.edgeSoftness);
		// Thickness and scale have no upper bound here; only non-positive or non-finite values are
		// replaced.
		s.thickness = Float.isFinite(s.thickness) && s.thickness > 0f ? s.thickness : fallback.thickness;
		s.scale = Float.isFinite(s.scale) && s.scale > 0f ? s.scale : fallback.scale;
		// The integers cannot be NaN, so they are only clamped: a divisor of 0 becomes 1, a
		// divisor of 9 becomes 4, and steps stay within 1 to 128.
		s.resolutionDivisor = Math.max(1, Math.min(4, s.resolutionDivisor));
		s.steps = Math.max(1, Math.min(128, s.steps));
	}

	/** NaN or infinity gives the fallback; a finite value out of range is clamped. */
	private static float bounded(float v, float lo, float hi, float fallback) {
		// For example, an opacity of 1.4 gives 1.0, and NaN gives the style's default.
		return Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : fallback;
	}

	/**
	 * Both "cumulus" and any unknown id reach the default branch. Volume styles keep edgeSoftness
	 * at 0.
	 */
	private static StyleSettings defaults(String id) {
		return switch (id) {
			//                                  opacity coverage edge thickness scale divisor steps
			case "cirrus" -> style(0.60f, 0.40f, 0f, 24f, 2.0f, 2, 16);
			case "cumulus_towers" -> style(0.95f, 0.45f, 0f, 160f, 1.0f, 4, 40);
			case "stratocumulus" -> style(0.90f, 0.70f, 0f, 64f, 1.4f, 4, 32);
			case "cumulonimbus" -> style(1.00f, 0.60f, 0f, 220f, 1.2f, 4, 40);
			case "altocumulus" -> style(0.80f, 0.55f, 0f, 40f, 0.6f, 4, 24);
			case "pixel_cumulus" -> style(0.90f, 0.40f, 0f, 24f, 1.0f, 2, 24);
			case "pixel_softblocks" -> style(0.90f, 0.40f, 1.0f, 24f, 1.0f, 2, 24);
			case "pixel_billows" -> style(0.85f, 0.45f, 1.5f, 48f, 1.0f, 4, 32);
			case "pixel_terraces" -> style(0.90f, 0.35f, 0.5f, 36f, 1.0f, 2, 24);
			case "pixel_painted" -> style(0.85f, 0.40f, 2.0f, 24f, 1.2f, 2, 24);
			case "pixel_ink" -> style(1.00f, 0.30f, 0.5f, 24f, 1.0f, 2, 24);
			default -> style(0.90f, 0.50f, 0f, 96f, 1.0f, 4, 32); // cumulus
		};
	}

	/**
	 * enabled stays true and edgeAA false, from the field initializers.
	 */
	private static StyleSettings style(float opacity, float coverage, float edge, float thickness, float scale,
			int divisor, int steps) {
		StyleSettings s = new StyleSettings();
		s.opacity = opacity;
		s.coverage = coverage;
		s.edgeSoftness = edge;
		s.thickness = thickness;
		s.scale = scale;
		s.resolutionDivisor = divisor;
		s.steps = steps;
		return s;
	}
}
