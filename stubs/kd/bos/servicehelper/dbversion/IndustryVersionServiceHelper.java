// Stand-in for the platform's installed-version service: a product's version is the setting
// "industryversion.<product>", and a product without it is not installed (null).
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {
    public static IndustryVersionInfo getVersion(String product, String vendor) {
        String version = System.getProperty("industryversion." + product);
        return version == null ? null : new IndustryVersionInfo(version);
    }
}
