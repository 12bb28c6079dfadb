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
        String trim;
        String str = this.path;
        if (str == null) {
            trim = "";
        } else {
            String str2 = str;
            trim = str2.replace('\\', '/').replaceAll("^/+|/+$", "");
        }
        return "smb://" + host + "/" + share + "/" + (!trim.isEmpty() ? trim + "/" : "");
    }    
}
