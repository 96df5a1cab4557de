/*
 * Supplies the "forward_demo" image via DemoPlayer.loadImage, reading from the asset directory
 * because forced is false.
 */
package welrenex;

final class ForwardDemoLoader extends ConfigStep {
    private DemoPlayer owner;

    ForwardDemoLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "forward_demo", false);
    }
}
