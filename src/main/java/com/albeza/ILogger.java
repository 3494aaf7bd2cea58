/*
 * Logging contract with one method per severity, each taking a message and parameters. It also
 * sets the level by enum or string with a production flag, locks the level and adds
 * production-only warnings.
 */
package com.albeza;

@SuppressWarnings("all")
public interface ILogger {

    void verbose(String message, Object... parameters);

    void debug(String message, Object... parameters);

    void info(String message, Object... parameters);

    void warn(String message, Object... parameters);

    void error(String message, Object... parameters);

    void Assert(String message, Object... parameters);

    void setLogLevel(LogLevel logLevel, boolean isProductionEnvironment);

    void setLogLevelString(String logLevelStr, boolean isProductionEnvironment);

    void lockLogLevel();

    void warnInProduction(String message, Object... parameters);
}
