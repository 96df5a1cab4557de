/*
 * Supplies the "sound_demo" image via DemoPlayer.loadImage, reading from the asset directory
 * because forced is false.
 */
package welrenex;

final class SoundDemoLoader extends ConfigStep {
    private DemoPlayer owner;

    SoundDemoLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "sound_demo", false);
    }
}
