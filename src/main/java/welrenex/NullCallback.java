package welrenex;

final class NullCallback implements Callback2 {
  NullCallback(PropertiesDumpTask task) {
    super();
  }

  @Override
  public final Object call(Object value) {
    return null;
  }
}
