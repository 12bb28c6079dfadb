package ui;

import app.ui.ConnectorLink;

/** The name the upload and job tasks call app.ui.ConnectorLink by; every member is ConnectorLink's. */
public abstract class ConnectorClient extends ConnectorLink {
    private ConnectorClient() {
    }
}
