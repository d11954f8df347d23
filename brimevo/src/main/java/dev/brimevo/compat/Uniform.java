/*
 * Subclass of GlUniform that adds nothing and is constructed only within this package.
 */
package dev.brimevo.compat;

public final class Uniform extends GlUniform {
    Uniform(ShaderProgram program, String name, String type) {
        super(program, name, type);
    }
}
