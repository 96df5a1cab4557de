/*
 * Supplies the "pause_demo" image via DemoPlayer.loadImage, reading from the asset directory
 * because forced is false.
 */
package welrenex;

final class PauseDemoLoader extends ConfigStep {
    private DemoPlayer owner;

    PauseDemoLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "pause_demo", false);
    }
}
