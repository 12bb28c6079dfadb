/*
 * Kinds of catalog item. An item's type code (LibraryItem.typeCode) is the kind's ordinal plus one.
 */
package app.media;

public enum MediaKind {
    APP, PELICULA, EPISODIO, SERIE, COLECCION, GENERO;

    /** The ordinal of the kind with this type code, or -1 for a code of no kind. */
    public static int ordinalOf(int code) {
        return code >= 1 && code <= values().length ? values()[code - 1].ordinal() : -1;
    }
}
