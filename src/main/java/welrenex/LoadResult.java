package welrenex;

public class LoadResult {
  private final boolean success;
  private final Ad ad;

  public LoadResult(boolean success, Ad ad) {
    this.success = success;
    this.ad = ad;
  }

  public Ad getAd() {
    return ad;
  }

  public boolean isSuccess() {
    return success;
  }
}
