package ad.platform;

/**
 * 构建配置类 (Build config class)
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    /**
     *  库程序包名称。
     */
    public static final String LIBRARY_PACKAGE = "com.ss.lib_ads";

    /**
     *  应用程序包名称。
     */
    @Deprecated public static final String APPLICATION_ID = "com.ss.lib_ads";

    /**
     *  构建类型 -“ debug”或“ release”。
     */
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 2000;

    public static final String FLAVOR = "";

    public static final String VERSION_NAME = "2.0.00";

     public static final boolean ENABLE_LOG = false;
}
