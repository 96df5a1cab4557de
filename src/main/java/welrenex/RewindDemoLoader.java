/*
 * Supplies the "rewind_demo" image via DemoPlayer.loadImage, reading from the asset directory
 * because forced is false.
 */
package welrenex;

final class RewindDemoLoader extends ConfigStep {
    private DemoPlayer owner;

    RewindDemoLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "rewind_demo", false);
    }
}
