/*
 * Builds, binds and frees one linked GL shader program. The constructor reads a JSON descriptor,
 * or falls back to using the program name for both stages. It compiles the vertex and fragment
 * sources, with imports inlined and depth and optional OIT rewrites applied, then links them with
 * fixed attribute and output locations. Finally it seeds uniforms from the descriptor. Callers
 * then register samplers and set uniforms. bind() makes the program current, assigns samplers to
 * texture units in the order they were added, uploads every uniform and lets the feature modules
 * add their own state; unbind() and close() undo it.
 */
package dev.brimevo.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import dev.brimevo.AtlasSpriteBounds;
import dev.brimevo.CinematicMaterials;
import dev.brimevo.Daylighting;
import dev.brimevo.EndEnvironment;
import dev.brimevo.EndPortalDesign;
import dev.brimevo.HorizonAtmosphere;
import dev.brimevo.LocalReceiverMask;
import dev.brimevo.MaterialAtlas;
import dev.brimevo.NetherEnvironment;
import dev.brimevo.PortalOptics;
import dev.brimevo.RainRipples;
import dev.brimevo.RenderCompat21;
import dev.brimevo.SunDisk;
import dev.brimevo.WaterRipples;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class ShaderProgram implements AutoCloseable
{
	private final String name;
	private final int id;
	/**
	 * Keyed by uniform name. Entries come from the descriptor or are created lazily as floats, and
	 * bind() uploads each of them.
	 */
	private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
	/**
	 * The insertion order decides the texture unit: the first sampler added gets unit 0, the next
	 * gets unit 1, and so on. Re-adding an existing name keeps its place.
	 */
	private final Map<String, Integer> samplers = new LinkedHashMap<>();
	private final VertexFormat format;
	private final Set<String> nearestSamplers = new HashSet<>();
	/**
	 * GL sampler object name, created lazily. Zero means it has not been made yet.
	 */
	private int nearestSampler;
	/**
	 * Cached handles to the common uniforms. Each is non-null, because a missing one is created as
	 * a float uniform.
	 */
	public final Uniform modelViewMat;
	public final Uniform projectionMat;
	public final Uniform colorModulator;
	public final Uniform glintAlpha;
	public final Uniform fogStart;
	public final Uniform fogEnd;
	public final Uniform fogColor;
	public final Uniform fogShape;
	public final Uniform textureMat;
	public final Uniform gameTime;
	public final Uniform chunkOffset;

	public ShaderProgram( ResourceProvider resources, String name, VertexFormat format ) throws IOException
	{
		this( resources, name, format, null );
	}

	/**
	 * A null stage compiles the fragment stage without the OIT rewrite. Any failure is thrown as
	 * an IOException after the GL objects made so far are deleted.
	 */
	public ShaderProgram( ResourceProvider resources, String name, VertexFormat format, OitStage stage ) throws IOException
	{
		this.name = name;
		this.format = format;
		JsonObject json = descriptor( resources, name );
		int vertex = compile( resources, json.get( "vertex" ).getAsString(), GL20.GL_VERTEX_SHADER, ".vsh", null );
		int fragment;
		try
		{
			fragment = compile( resources, json.get( "fragment" ).getAsString(), GL20.GL_FRAGMENT_SHADER, ".fsh", stage );
		}
		catch ( IOException failed )
		{
			// The vertex shader already exists in GL here, so it is freed before the fragment
			// failure is rethrown.
			GL20.glDeleteShader( vertex );
			throw failed;
		}
		id = GL20.glCreateProgram();
		GL20.glAttachShader( id, vertex );
		GL20.glAttachShader( id, fragment );

		// Attribute locations follow the vertex format's element order. The first element is bound
		// to location 0, the second to 1, and so on. They must be bound before glLinkProgram to
		// take effect.
		List<String> attributes = format.getElements().stream().map( VertexFormatElement::name ).toList();
		for ( int i = 0; i < attributes.size(); ++i )
		{
			GL20.glBindAttribLocation( id, i, attributes.get( i ) );
		}

		// Output 0 is fragColor and output 1 is nahrLocalLight. Like attribute locations, these
		// only apply at link time.
		GL30.glBindFragDataLocation( id, 0, "fragColor" );
		GL30.glBindFragDataLocation( id, 1, "nahrLocalLight" );
		GL20.glLinkProgram( id );
		// Deleting the attached shaders only flags them. GL frees them once the program is
		// deleted.
		GL20.glDeleteShader( vertex );
		GL20.glDeleteShader( fragment );
		if ( GL20.glGetProgrami( id, GL20.GL_LINK_STATUS ) == 0 )
		{
			String log = GL20.glGetProgramInfoLog( id );
			GL20.glDeleteProgram( id );
			throw new IOException( name + ": " + log );
		}

		if ( json.has( "uniforms" ) )
		{
			for ( JsonElement element : json.getAsJsonArray( "uniforms" ) )
			{
				JsonObject uniformJson = element.getAsJsonObject();
				Uniform uniform = new Uniform( this, uniformJson.get( "name" ).getAsString(), uniformJson.get( "type" ).getAsString() );
				this.uniforms.put( uniformJson.get( "name" ).getAsString(), uniform );
				JsonArray valueArray = uniformJson.getAsJsonArray( "values" );
				// With a single entry in values, that value fills every slot. For example, values
				// [1.0] with count 4 gives {1, 1, 1, 1}. Otherwise values must hold at least count
				// entries.
				int count = uniformJson.get( "count" ).getAsInt();
				float[] values = new float[count];
				for ( int i = 0; i < count; ++i )
				{
					values[i] = valueArray.get( valueArray.size() == 1 ? 0 : i ).getAsFloat();
				}

				// Int uniforms keep only the first value, truncated toward zero.
				if ( uniformJson.get( "type" ).getAsString().equals( "int" ) )
				{
					uniform.set( (int)values[0] );
				}
				else
				{
					uniform.set( values );
				}
			}
		}

		// These lookups run after the descriptor uniforms are stored, so declared uniforms keep
		// their declared type. Only absent ones default to float.
		modelViewMat = getUniformOrDefault( "ModelViewMat" );
		projectionMat = getUniformOrDefault( "ProjMat" );
		colorModulator = getUniformOrDefault( "ColorModulator" );
		glintAlpha = getUniformOrDefault( "GlintAlpha" );
		fogStart = getUniformOrDefault( "FogStart" );
		fogEnd = getUniformOrDefault( "FogEnd" );
		fogColor = getUniformOrDefault( "FogColor" );
		fogShape = getUniformOrDefault( "FogShape" );
		textureMat = getUniformOrDefault( "TextureMat" );
		gameTime = getUniformOrDefault( "GameTime" );
		chunkOffset = getUniformOrDefault( "ChunkOffset" );
	}

	/**
	 * Any IOException while reading the descriptor, including a missing file, falls back to a
	 * descriptor that uses the program name for both stages.
	 */
	private static JsonObject descriptor( ResourceProvider files, String name ) throws IOException
	{
		try
		{
			return JsonParser.parseString( read( files, Identifier.fromNamespaceAndPath( "minecraft", "shaders/core/" + name + ".json" ) ) )
				.getAsJsonObject();
		}
		catch ( IOException missing )
		{
			JsonObject fallback = new JsonObject();
			fallback.addProperty( "vertex", name );
			fallback.addProperty( "fragment", name );
			return fallback;
		}
	}

	private static String read( ResourceProvider files, Identifier id ) throws IOException
	{
		// For the minecraft namespace, a copy bundled on the classpath under the shown legacy path
		// takes priority over the resource packs.
		if ( id.getNamespace().equals( "minecraft" ) )
		{
			try ( InputStream own = ShaderProgram.class.getResourceAsStream( "/assets/blazma_legacy/legacy/minecraft/" + id.getPath() ) )
			{
				if ( own != null )
				{
					return new String( own.readAllBytes(), StandardCharsets.UTF_8 );
				}
			}
		}

		// A missing resource becomes an IOException naming the identifier.
		try ( InputStream stream = files.getResource( id ).orElseThrow( () -> new IOException( "Missing " + id ) ).open() )
		{
			return new String( stream.readAllBytes(), StandardCharsets.UTF_8 );
		}
	}

	private static String expand( ResourceProvider files, String source, Set<String> included ) throws IOException
	{
		// Matches both #moj_import <path> and #moj_import "path".
		Matcher matcher = Pattern.compile( "#moj_import\\s*[<\"]([^>\"]+)[>\"]" ).matcher( source );
		StringBuffer out = new StringBuffer();
		while ( matcher.find() )
		{
			String path = matcher.group( 1 );
			// A path without a namespace resolves to minecraft. Every path is placed under
			// shaders/include/, so <fog.glsl> becomes minecraft:shaders/include/fog.glsl.
			Identifier id = path.contains( ":" ) ? Identifier.parse( path ) : Identifier.fromNamespaceAndPath( "minecraft", path );
			id = Identifier.fromNamespaceAndPath( id.getNamespace(), "shaders/include/" + id.getPath() );
			// The set records each include the first time it is seen. A repeat or cyclic import is
			// replaced with nothing, which also stops the recursion. #version lines are stripped
			// from included text, so the stage keeps a single one.
			String replacement = included.add( id.toString() )
				? expand( files, read( files, id ), included ).replaceAll( "(?m)^#version.*$", "" )
				: "";
			// quoteReplacement makes any $ or backslash in the included text copy literally
			// instead of being read as a group reference.
			matcher.appendReplacement( out, Matcher.quoteReplacement( replacement ) );
		}
		matcher.appendTail( out );
		return out.toString();
	}

	private static int compile( ResourceProvider files, String name, int stage, String ext, OitStage oit ) throws IOException
	{
		Identifier identifier = Identifier.parse( name );
		// Each stage gets its own empty include set, so an include used by both stages is inlined
		// into each.
		String source = expand( files, read( files, Identifier.fromNamespaceAndPath( identifier.getNamespace(), "shaders/core/" + identifier.getPath() + ext ) ), new HashSet<>() );
		int shader = GL20.glCreateShader( stage );
		source = DepthShader.adapt( source );
		// Only the fragment stage is passed an OIT stage by the constructor.
		if ( oit != null )
		{
			source = NativeOitShader.adapt( files, source, oit );
		}
		GL20.glShaderSource( shader, source );
		GL20.glCompileShader( shader );
		// On a compile error the shader is deleted and the GL log is reported with the file name
		// and extension.
		if ( GL20.glGetShaderi( shader, GL20.GL_COMPILE_STATUS ) == 0 )
		{
			String log = GL20.glGetShaderInfoLog( shader );
			GL20.glDeleteShader( shader );
			throw new IOException( name + ext + ": " + log );
		}
		return shader;
	}

	public Uniform getUniformOrDefault( String name )
	{
		// Never returns null. An unknown name creates and caches a float uniform, so later calls
		// return that same object.
		return this.uniforms.computeIfAbsent( name, key -> new Uniform( this, key, "float" ) );
	}

	public Uniform getUniform( String name )
	{
		return getUniformOrDefault( name );
	}

	public int getGlRef()
	{
		return id;
	}

	/**
	 * Copies each source uniform's value into the uniform of the same name here, creating missing
	 * ones. The sampler map is then replaced completely.
	 */
	public void copyStateFrom( ShaderProgram source )
	{
		for ( Map.Entry<String, Uniform> entry : source.uniforms.entrySet() )
		{
			entry.getValue().copyTo( getUniformOrDefault( entry.getKey() ) );
		}

		this.samplers.clear();
		this.samplers.putAll( source.samplers );
	}

	public void addSampler( String name, AbstractTexture texture )
	{
		addSampler( name, Textures.id( texture ) );
	}

	/**
	 * The name is recorded so that bind() pairs this texture with the nearest, clamped sampler
	 * object instead of the one from Textures.
	 */
	public void addNearestSampler( String name, GpuTexture texture )
	{
		addSampler( name, texture );
		this.nearestSamplers.add( name );
	}

	private int nearestSampler()
	{
		// Created only on first use, with nearest filtering and clamp-to-edge wrapping on S and T.
		if ( this.nearestSampler == 0 )
		{
			this.nearestSampler = GL33.glGenSamplers();
			GL33.glSamplerParameteri( this.nearestSampler, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST );
			GL33.glSamplerParameteri( this.nearestSampler, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST );
			GL33.glSamplerParameteri( this.nearestSampler, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE );
			GL33.glSamplerParameteri( this.nearestSampler, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE );
		}
		return this.nearestSampler;
	}

	public void addSampler( String name, int textureId )
	{
		this.samplers.put( name, textureId );
	}

	public void addSampler( String name, GpuTexture texture )
	{
		addSampler( name, Textures.id( texture ) );
	}

	public void bind()
	{
		DepthState.apply();
		// The program must be current before the uniform uploads below, because glUniform calls
		// act on the current program.
		GL20.glUseProgram( id );
		RenderSystem.setupShaderLights( this );
		// The caller's active unit is saved, because the sampler loop switches units. It is
		// restored afterwards.
		int active = GL11.glGetInteger( GL13.GL_ACTIVE_TEXTURE );
		int unit = 0;
		for ( Map.Entry<String, Integer> sampler : this.samplers.entrySet() )
		{
			GL13.glActiveTexture( GL13.GL_TEXTURE0 + unit );
			GL11.glBindTexture( GL11.GL_TEXTURE_2D, sampler.getValue() );
			GL33.glBindSampler( unit,
				this.nearestSamplers.contains( sampler.getKey() ) ? nearestSampler() : Textures.sampler( sampler.getValue() ) );
			// The location is -1 when the linked program has no such sampler uniform. In that case
			// the texture stays bound but no unit is assigned to a uniform.
			int loc = GL20.glGetUniformLocation( id, sampler.getKey() );
			if ( loc >= 0 )
			{
				GL20.glUniform1i( loc, unit );
			}
			++unit;
		}
		GL13.glActiveTexture( active );
		DepthShader.bind( id, this.samplers );
		// Every uniform, including lazily created defaults, is uploaded on each bind.
		for ( Uniform uniform : this.uniforms.values() )
		{
			uniform.upload();
		}
		// The feature modules bind after the base uniforms, while this program is still current.
		RenderCompat21.bind( this );
		LocalReceiverMask.bind( this );
		Daylighting.bind( this );
		CinematicMaterials.bind( this );
		EndEnvironment.bind( this );
		NetherEnvironment.bind( this );
		PortalOptics.bind( this );
		EndPortalDesign.bind( this );
		HorizonAtmosphere.bindFogUniform( this );
		WaterRipples.bind( this );
		RainRipples.bind( this );
		SunDisk.apply( this );
	}

	public void unbind()
	{
		// The modules clean up against the program id before the program is released.
		EndPortalDesign.unbind( id );
		MaterialAtlas.unbind( id );
		AtlasSpriteBounds.unbind( id );
		GL20.glUseProgram( 0 );
	}

	@Override
	public void close()
	{
		// The sampler object exists only if a nearest sampler was ever bound.
		if ( this.nearestSampler != 0 )
		{
			GL33.glDeleteSamplers( this.nearestSampler );
		}
		GL20.glDeleteProgram( id );
	}

	public String getName()
	{
		return name;
	}
}
