package welrenex;

final class NullCallback implements Callback {
  NullCallback(PropertiesDumpTask task) {
    super();
  }

  @Override
  public final Object call(Object value) {
    return null;
  }
}
