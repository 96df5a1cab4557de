package welrenex;

final class NullCallback implements Callback2 {
  NullCallback(PropertiesDumpTask task) {
    super();
  }

  @Override
  public final Object apply(Object value) {
    return null;
  }
}
