// Stand-in for the platform's address of itself: the setting "domain.contexturl".
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contexturl", "http://127.0.0.1:8080/ierp");
    }
}
