package welrenex;

public final class TaggedBase extends BaseTag {
    private final String extra;

    public TaggedBase(String r, int v, String pi, String cv, String extra) {
        super(r, v, pi, cv);
        this.extra = extra;
    }

    public final String getExtra() {
        return extra;
    }
}
