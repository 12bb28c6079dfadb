package app.ui;

/** The name the link and profile dialogs call GenreNormalizer.capitalizeWords by. */
public final class TextFormat {
    private TextFormat() {
    }

    public static String capitalizeWords(String text) {
        return GenreNormalizer.capitalizeWords(text);
    }
}
