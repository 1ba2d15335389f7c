// Stand-in for the platform's licence service: no product is licensed here, so the product
// information is empty.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {
    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }
}
