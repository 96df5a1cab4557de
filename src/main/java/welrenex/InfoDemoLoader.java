/*
 * Supplies the "info_demo" image, forcing postitial/images under the storage dir when one exists,
 * else the asset directory.
 */
package welrenex;

final class InfoDemoLoader extends ConfigStep {
    private DemoPlayer owner;

    InfoDemoLoader(DemoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final Object create() throws AdClientException {
        return DemoPlayer.loadImage(owner.context, "info_demo", true);
    }
}
