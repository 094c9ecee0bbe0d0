// Stand-in for the platform class kd.bos.logging.LogFactory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger jul = Logger.getLogger(cls.getName());
        return new Log() {
            public void info(String msg) {
                jul.info(msg);
            }

            public void warn(String msg) {
                jul.warning(msg);
            }

            public void error(Throwable t) {
                jul.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String msg, Throwable t) {
                jul.log(Level.SEVERE, msg, t);
            }
        };
    }
}
