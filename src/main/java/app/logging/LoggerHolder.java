/*
 * Pairs AbstractFuture's fully qualified class name with a volatile, initially null Logger field.
 */
package app.logging;

import java.util.logging.Logger;

public final class LoggerHolder {
    public final String loggerName = com.google.common.util.concurrent.AbstractFuture.class.getName();
    public volatile Logger logger;
}
