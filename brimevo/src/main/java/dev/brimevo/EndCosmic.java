/*
 * Picks one short sky event per 1600-tick epoch from game time alone, so any client gets the same
 * event at the same time. current() memoizes the event for the current world and frame time, and
 * bind() uploads it as uniforms. Two system properties force fixed preview events.
 */
package dev.brimevo;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL20;

public final class EndCosmic {
    private static WeakReference<Object> lastWorld=new WeakReference<>(null); private static double lastTime=Double.NaN; private static Event lastEvent;

    public record Event(float x,float y,float z,float strength,float progress,float kind) {}
    public static Event sample(double ticks) {
        // Linear congruential hash of the epoch, masked to a non-negative 31-bit value.
        long epoch=(long)Math.floor(ticks/1600.0), hash=(epoch*1664525L+1013904223L)&0x7fffffffL;
        // The event starts 240 to 1279 ticks into the epoch and lasts 12 ticks while p runs 0..1.
        double start=240+hash%1040, age=ticks-epoch*1600-start; float p=(float)(age/12.0);
        // Ramps in over the first 12% then fades by (1-p)^2, e.g. p=.06 gives .5*.8836 about .44;
        // the angle falls in 0..6.282 radians.
        float strength=p>=0 && p<1 ? (float)(Math.min(1,p/.12)*Math.pow(1-p,2)) : 0; double angle=(hash%6283)/1000.0;
        // kind is 0 or 1 from the hash.
        return new Event((float)Math.cos(angle)*.85f,.52f,(float)Math.sin(angle)*.85f,strength,Math.max(0,Math.min(1,p)),hash%2);
    }
    private static final Event PREVIEW = new Event(-.3f, .6f, .74f, .7f, .23f, 0f);
    public static Event current() {
        Minecraft mc=Minecraft.getInstance(); double t=mc.level==null?0:(double)mc.level.getGameTime()+mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (System.getProperty("nahr.cosmicPreview","").equals("rift")) return new Event(PREVIEW.x, PREVIEW.y, PREVIEW.z, .7f, .23f, 1f);
        if (Boolean.getBoolean("nahr.cosmicPreview")) return PREVIEW;
        // Reuses the event when neither the world nor the time has changed.
        if (lastWorld.get()==mc.level && lastTime==t && lastEvent!=null) return lastEvent;
        if (lastWorld.get()!=mc.level) lastWorld=new WeakReference<>(mc.level); return lastEvent=sample(lastTime=t);
    }

    public static void bind(int program) {
        Event e=current(); GL20.glUniform4f(GL20.glGetUniformLocation(program,"CosmicEvent"),e.x,e.y,e.z,e.strength);
        GL20.glUniform1f(GL20.glGetUniformLocation(program,"CosmicProgress"),e.progress); GL20.glUniform1f(GL20.glGetUniformLocation(program,"CosmicKind"),e.kind);
    }
}
