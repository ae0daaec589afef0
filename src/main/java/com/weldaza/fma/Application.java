package com.weldaza.fma;

/**
 * The application object; other classes reach the context through getInstance().
 */
public class Application extends android.app.Application {

    public static final String PACKAGE_NAME = "com.weldaza.fma";

    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
