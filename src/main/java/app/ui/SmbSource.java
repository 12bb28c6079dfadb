package app.ui;

public final class SmbSource {
    public long id;
    public String host = "";   
    public String name = "";
    public String password = ""; 
    public String path = "";   
    public String share = "";
    public String type = "peliculas";
    public String user = "";
    public boolean useSmb1 = true;

    public final String buildSmbUrl() {
        String relative;
        String folder = this.path;
        if (folder == null) {
            relative = "";
        } else {
            relative = folder.replace('\\', '/').replaceAll("^/+|/+$", "");
        }
        return "smb://" + host + "/" + share + "/" + (!relative.isEmpty() ? relative + "/" : "");
    }    
}
