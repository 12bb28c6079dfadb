package app.ui;

/** The name most of the screens call CastvUi by; every member is CastvUi's. */
public final class AppUtils extends CastvUi {
    private AppUtils() {
    }
}
