/*
 * Profile record whose familyFilter flag makes CatalogRepository limit titles to family genres.
 */
package app.ui;

// Perfil: id, nombre y si limita el catálogo a géneros familiares.
public final class Category {

    public int categoryId;
    public String name;
    public boolean familyFilter;
}
