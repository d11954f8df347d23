/*
 * Rewrites shader source so depth-texture reads and gl_FragCoord.z can be flipped at run time,
 * then sets the integer flags those rewrites declare. adapt() works on source text only. bind()
 * sets the flags from a known sampler-to-texture map, while bindRaw() discovers them by querying
 * the current program and the textures bound to its sampler units. Both read reversal from
 * DepthState and keep per-program caches keyed by GL program id, which clear() empties. The draw
 * and dispatch wrappers run bindRaw() right before their GL call.
 */
package dev.brimevo.compat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL43;

public final class DepthShader {
    public static String adapt(String source) {
        // The backreference requires the same identifier on both sides, so "pos.xyz / pos.w"
        // becomes "blazma_project(pos)" but "a.xyz / b.w" is left alone.
        Matcher project = Pattern.compile("\\b(\\w+)\\.xyz\\s*/\\s*\\1\\.w\\b").matcher(source);
        boolean projective = project.find();
        if (projective) source = project.replaceAll("blazma_project($1)");
        // Splits combined declarations, so "uniform sampler2D a, b;" becomes one declaration per
        // name that the next pattern can match.
        Matcher declarations = Pattern.compile("uniform\\s+sampler2D\\s+([^;]+);").matcher(source);
        StringBuffer expanded = new StringBuffer();
        while (declarations.find()) {
            StringBuilder replacement = new StringBuilder();
            for (String name : declarations.group(1).split(",")) replacement.append("uniform sampler2D ").append(name.trim()).append(";");
            declarations.appendReplacement(expanded, Matcher.quoteReplacement(replacement.toString()));
        }
        declarations.appendTail(expanded); source = expanded.toString();
        // Picks samplers whose names contain "Depth" or "depth", such as "shadowDepth", each once
        // and in source order.
        Matcher matches = Pattern.compile("uniform\\s+sampler2D\\s+(\\w*[Dd]epth\\w*)\\s*;").matcher(source);
        LinkedHashSet<String> names = new LinkedHashSet<>(); while (matches.find()) names.add(matches.group(1));
        StringBuilder header = new StringBuilder();
        // The divisor falls back to 1e-8 whenever |w| is at most 1e-8, so a w of 0 or -1e-9 never
        // divides by zero.
        if (projective) header.append("vec3 blazma_project(vec4 p){return p.xyz/(abs(p.w)>1e-8?p.w:1e-8);}\n");
        for (String n : names) {
            // Each depth sampler's declaration moves into the header, and its calls are
            // redirected: "texture(shadowDepth, uv)" becomes "blazma_texture_shadowDepth( uv)".
            // Its wrapper flips the red channel when BlazmaReverse_shadowDepth is nonzero.
            source = source.replaceAll("uniform\\s+sampler2D\\s+" + n + "\\s*;", "");
            for (String function : new String[]{"texture", "textureLod", "texelFetch"}) source = source.replaceAll("\\b" + function + "\\s*\\(\\s*" + n + "\\s*,", "blazma_" + function + "_" + n + "(");
            header.append("uniform sampler2D ").append(n).append(";uniform int BlazmaReverse_").append(n).append(";\n");
            for (String f : new String[]{"texture", "textureLod", "texelFetch"}) {
                // The texelFetch wrapper takes ivec2 coordinates and an int lod, matching that
                // built-in.
                String args = f.equals("texture") ? "vec2 uv" : f.equals("textureLod") ? "vec2 uv,float lod" : "ivec2 uv,int lod";
                String call = f.equals("texture") ? "uv" : "uv,lod";
                header.append("vec4 blazma_").append(f).append('_').append(n).append('(').append(args).append("){vec4 v=")
                    .append(f).append('(').append(n).append(',').append(call).append(");if(BlazmaReverse_").append(n).append("!=0)v.r=1.-v.r;return v;}\n");
            }
        }
        // Every gl_FragCoord.z read becomes one minus itself while BlazmaReverseTarget is nonzero.
        if (source.contains("gl_FragCoord.z")) {
            source = source.replace("gl_FragCoord.z", "(BlazmaReverseTarget!=0?1.-gl_FragCoord.z:gl_FragCoord.z)");
            header.append("uniform int BlazmaReverseTarget;\n");
        }
        // The header goes after the first line and after any #extension or blank lines that follow
        // it. Source with no newline gets the header at its very start.
        int insert = source.indexOf('\n');
        while (insert + 1 < source.length() && (source.startsWith("#extension", insert + 1) || source.charAt(insert + 1) == '\n')) {
            int next = source.indexOf('\n', insert + 1); if (next < 0) break; insert = next;
        }
        return source.substring(0, insert + 1) + header + source.substring(insert + 1);
    }
    /**
     * Per program: flag name, either a sampler name or "$target", mapped to its uniform location.
     * It is filled once per program id.
     */
    private static final Map<Integer, Map<String, Integer>> rawFlags = new HashMap<>();
    public static void drawArrays(int mode, int first, int count) { bindRaw(); GL11.glDrawArrays(mode, first, count); }
    public static void drawArraysInstanced(int mode, int first, int count, int instances) { bindRaw(); GL31.glDrawArraysInstanced(mode, first, count, instances); }
    public static void dispatchCompute(int x, int y, int z) { bindRaw(); GL43.glDispatchCompute(x, y, z); }
    public static void bindCloud() { bindRaw(); }
    public static void bindRaw() {
        // On first sight of a program, active uniforms are scanned. substring(14) strips the
        // 14-character "BlazmaReverse_" prefix, leaving the sampler name.
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        Map<String, Integer> flags = rawFlags.computeIfAbsent(program, id -> {
            LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
            int count = GL20.glGetProgrami(id, GL20.GL_ACTIVE_UNIFORMS);
            for (int i = 0; i < count; i++) {
                String name = GL20.glGetActiveUniform(id, i, BufferUtils.createIntBuffer(1), BufferUtils.createIntBuffer(1));
                if (name.startsWith("BlazmaReverse_")) result.put(name.substring(14), GL20.glGetUniformLocation(id, name));
                else if (name.equals("BlazmaReverseTarget")) result.put("$target", GL20.glGetUniformLocation(id, name));
            }
            return result;
        });
        // A program without flags returns before the active texture unit is touched.
        if (flags.isEmpty()) return;
        // The loop switches units to read bindings, so the caller's active unit is saved here and
        // restored after.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (Map.Entry<String, Integer> flag : flags.entrySet()) {
            boolean reverse;
            if (flag.getKey().equals("$target")) reverse = DepthState.reversed();
            else {
                // The sampler uniform holds a texture unit number. The texture bound to 2D on that
                // unit decides the flag.
                int unit = GL20.glGetUniformi(program, GL20.glGetUniformLocation(program, flag.getKey()));
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                reverse = DepthState.reverseTexture(GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
            }
            GL20.glUniform1i(flag.getValue(), reverse ? 1 : 0);
            // bind() skips uploads that match its last value, so it learns this one too.
            int[] cached = flagCache.getOrDefault(program, Map.of()).get(flag.getKey());
            if (cached != null) cached[1] = reverse ? 1 : 0;
        }
        GL13.glActiveTexture(active);
    }
    // Per program: reverse-flag uniform locations and the last value uploaded to each.
    private static final Map<Integer, Map<String, int[]>> flagCache = new HashMap<>();
    /**
     * After clearing, both locations and last-uploaded values are looked up again on next use.
     */
    public static void clear() { flagCache.clear(); rawFlags.clear(); }
    /**
     * Samplers maps uniform names to texture ids, and only names containing "depth" in any case
     * are considered. glUniform1i writes to the program in use, so this program must be current.
     * Each state is {location, last value}: a last value of -1 forces the first upload, and a
     * location of -1, meaning the uniform is absent, skips uploads.
     */
    public static void bind(int program, Map<String, Integer> samplers) {
        Map<String, int[]> flags = flagCache.computeIfAbsent(program, k -> new HashMap<>());
        for (Map.Entry<String, Integer> entry : samplers.entrySet()) {
            if (!entry.getKey().toLowerCase(Locale.ROOT).contains("depth")) continue;
            int[] state = flags.computeIfAbsent(entry.getKey(), name -> new int[]{GL20.glGetUniformLocation(program, "BlazmaReverse_" + name), -1});
            int value = DepthState.reverseTexture(entry.getValue()) ? 1 : 0;
            if (state[0] >= 0 && state[1] != value) { GL20.glUniform1i(state[0], value); state[1] = value; }
        }
        // The target flag follows the draw framebuffer's reversal and is cached under "$target",
        // the same key bindRaw() uses.
        int[] target = flags.computeIfAbsent("$target", name -> new int[]{GL20.glGetUniformLocation(program, "BlazmaReverseTarget"), -1});
        int value = DepthState.reversed() ? 1 : 0;
        if (target[0] >= 0 && target[1] != value) { GL20.glUniform1i(target[0], value); target[1] = value; }
    }
}
