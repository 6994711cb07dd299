package es.syritro.reader;

/**
 * Generated Android resource identifiers.
 */
public final class R {

  private R() {}

  /** Resource identifiers for application drawables. */
  public static final class drawable {

    /** Application launcher icon. */
    public static int ic_launcher = 0x7f050007;

    private drawable() {}
  }


  /** Resource identifiers for application styles. */
  public static final class style {

    /** Application theme. */
    public static int AppTheme = 0x7f0a0000;

    private style() {}
  }


  /** Resource identifiers for application XML configuration files. */
  public static final class xml {

    /** Android data extraction rules. */
    public static int data_extraction_rules = 0x7f0c0000;

    /** Network security settings for test builds. */
    public static int test_network_security = 0x7f0c0001;

    /** Paths used for application updates. */
    public static int update_paths = 0x7f0c0002;

    private xml() {}
  }
}
