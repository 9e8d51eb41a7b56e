package net.telvetra.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.telvetra.client";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.29";
    public static final int VERSION_CODE = 129;
    public static final String TENANT_SLUG = "telvetra";
    public static final String BRAND_APP_NAME = "TelveTra";
    public static final String MASTER_BASE_URL = "https://master.example";
    public static final String TENANT_UPDATE_BASE_URL = "https://master.example";
    public static final String TENANT_DATA_BASE_URL = "https://data-host.example/data";
    public static final String TENANT_PATCH_BASE_URL = "https://patch-host.example/data";
    public static final String TENANT_PATCH_LIST_FILE = "plist.txt";
    public static final String TENANT_PATCH_PROGRESS_FILE = "andro_telvetra.dat";
    public static final String TENANT_GRF_FILES = "client.grf,gepard.grf,game.grf,data.grf";
    public static final boolean TENANT_NAVIGATION_TABLES = true;
    public static final String GOOGLE_AUTH_URL = "";
    public static final String GOOGLE_SERVER_CLIENT_ID = "";
}
