/*
 * Supplies the "play_demo" image via DemoPlayer.loadImage, reading from the asset directory
 * because forced is false.
 */
package welrenex;

final class PlayDemoLoader extends ConfigStep {
    private DemoPlayer owner;

    PlayDemoLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "play_demo", false);
    }
}
