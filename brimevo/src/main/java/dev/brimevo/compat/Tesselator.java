/*
 * Gives each thread its own Tesselator. Every BufferBuilder that begin creates on that thread
 * writes into the same per-thread ByteBufferBuilder.
 */
package dev.brimevo.compat;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class Tesselator
{
	private static final ThreadLocal<Tesselator> INSTANCE = ThreadLocal.withInitial( Tesselator::new );
	/**
	 * Initial capacity of the shared per-thread allocator that every begin call reuses.
	 */
	private final ByteBufferBuilder allocator = new ByteBufferBuilder( 786432 );

	public static Tesselator getInstance()
	{
		return INSTANCE.get();
	}

	public BufferBuilder begin( PrimitiveTopology mode, VertexFormat format )
	{
		return new BufferBuilder( allocator, mode, format );
	}
}
