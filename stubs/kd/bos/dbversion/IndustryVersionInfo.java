// Stand-in for the platform's installed-version record.
package kd.bos.dbversion;

public class IndustryVersionInfo {
    private final String version;

    public IndustryVersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
