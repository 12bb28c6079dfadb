package app.ui;

/** The name the jobs and the home screen call ConnectorLink by; every member is ConnectorLink's. */
public abstract class ServerClient extends ConnectorLink {
    private ServerClient() {
    }
}
