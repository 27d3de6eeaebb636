package jp.ixsavel.manager;

import jp.ixsavel.TestServer;

/**
 * The application Robolectric gives every test (it takes "Test" + the manifest's application
 * class): the real IxsavelApplication, with the stubs server started and the app pointed at it
 * before any of the app's classes read their settings. When the test ends, what it started stops.
 */
public class TestIxsavelApplication extends IxsavelApplication {
    static {
        TestServer.get();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        TestServer.stopAll();
    }
}
