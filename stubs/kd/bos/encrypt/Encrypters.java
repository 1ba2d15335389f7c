// Stand-in for the platform's secret decoder: secrets are kept as plain text here, so decode
// returns its input.
package kd.bos.encrypt;

public class Encrypters {
    public static String decode(String value) {
        return value;
    }
}
