package store.tastyplay.estimate;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 2130968582;
    private drawable() {}
  }

  public static final class xml {
    public static int file_paths = 2131427328;
    private xml() {}
  }
}
