// Stand-in for the platform's log factory: one slf4j logger per class.
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(LoggerFactory.getLogger(cls));
    }
}
