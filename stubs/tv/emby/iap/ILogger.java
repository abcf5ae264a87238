/*
 * Stand-in: the logger interface of the private in-app-purchase library, which no registry
 * serves. Only the members iap/IapLogger implements.
 */
package tv.emby.iap;

public interface ILogger {

    void d(String tag, String message, Object... args);

    void e(String tag, String message, Object... args);

    void w(String tag, String message, Object... args);
}
