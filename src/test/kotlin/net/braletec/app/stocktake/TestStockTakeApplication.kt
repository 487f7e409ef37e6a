package net.braletec.app.stocktake

import stubs.AndroidKeyStoreStub

/**
 * The application Robolectric builds in place of StockTakeApplication (it looks for Test<AppClass>),
 * for the tests and the start alike: installs the AndroidKeyStore stand-in (stubs/) before any of
 * the app's code runs, so the settings' EncryptedSharedPreferences work as on a device.
 */
class TestStockTakeApplication : StockTakeApplication() {
    init {
        // Runs after StockTakeApplication's own initialisers, but before Android calls its
        // onCreate.
        AndroidKeyStoreStub.install()
    }
}
