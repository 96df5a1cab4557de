/*
 * Supplies the "close" image via DemoPlayer.loadImage with the owner's context, always reading
 * from the asset directory.
 */
package welrenex;

final class CloseLoader extends ConfigStep {
    private DemoPlayer owner;

    CloseLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "close", false);
    }
}
