/*
 * Supplies the "sound_on_demo" image via DemoPlayer.loadImage, reading from the asset directory
 * because forced is false.
 */
package welrenex;

final class SoundOnDemoLoader extends ConfigStep {
    private DemoPlayer owner;

    SoundOnDemoLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "sound_on_demo", false);
    }
}
