// Stand-in for Minecraft's Options (host class): the game options the mod reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>(false);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** View distance in chunks. */
    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Boolean> improvedTransparency() {
        return improvedTransparency;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }
}
