/*
 * Captures per-draw-buffer blend enables and color write masks for at most 8 buffers, plus the
 * blend equations. restore replays them through GlStateManager, setting a differing value first so
 * each cached call goes through.
 */
package dev.brimevo.compat;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class IndexedBlendState {
  private final boolean[] enabled;
  private final int[] masks;
  private final int rgbEquation=GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),alphaEquation=GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
  IndexedBlendState() {
    int count=Math.min(8,GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)); enabled=new boolean[count]; masks=new int[count];
    ByteBuffer mask=BufferUtils.createByteBuffer(4);
    // The mask is packed one bit per channel in RGBA order, so red, green and blue writable gives
    // 7.
    for(int i=0;i<count;i++){ enabled[i]=GL30.glIsEnabledi(GL11.GL_BLEND,i); GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK,i,mask); for(int c=0;c<4;c++) if(mask.get(c)!=0) masks[i]|=1<<c; }
  }
  void restore() {
    for(int i=0;i<enabled.length;i++){
      if(enabled[i]){GlStateManager._disableBlend(i);GlStateManager._enableBlend(i);}
      else{GlStateManager._enableBlend(i);GlStateManager._disableBlend(i);}
      // XOR with 15 flips every channel bit, so 7 briefly becomes 8 and always differs from the
      // saved mask.
      GlStateManager._colorMask(i,masks[i]^15);GlStateManager._colorMask(i,masks[i]);
    }
    GlStateManager._blendEquationSeparate(rgbEquation==GL14.GL_FUNC_ADD?GL14.GL_FUNC_SUBTRACT:GL14.GL_FUNC_ADD,GL14.GL_FUNC_ADD); GlStateManager._blendEquationSeparate(rgbEquation,alphaEquation);
  }
}
