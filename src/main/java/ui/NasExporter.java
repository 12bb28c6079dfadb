package ui;

import app.ui.NasLibrarySync;

/** The name the export task calls app.ui.NasLibrarySync by; every member is NasLibrarySync's. */
public abstract class NasExporter extends NasLibrarySync {
    private NasExporter() {
    }
}
