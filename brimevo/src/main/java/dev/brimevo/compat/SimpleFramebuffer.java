/*
 * Framebuffer built at the given size, with an optional depth attachment, through init.
 */
package dev.brimevo.compat;

public final class SimpleFramebuffer extends Framebuffer
{
	public SimpleFramebuffer( int width, int height, boolean depth, boolean ignored )
	{
		init( width, height, depth );
	}
}
