// Stand-in for the platform's language enumeration.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
