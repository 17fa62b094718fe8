/*
 * Sends exceptions to ErrorLogger.logError, and wraps a plain message in a one-entry map under key
 * "wa" for ErrorLogger.logData.
 */
package ads.controller;

import java.util.HashMap;

/** エラーレポート用のクラス */
public final class ErrorReporter {

    /** 例外を報告する。 */
    public static void reportException(Exception e) {
        ErrorLogger.logError(e);
    }

    /** メッセージを報告する。 */
    public static void reportMessage(String message) {
        HashMap map = new HashMap<>();
        map.put("wa", message);
        ErrorLogger.logData(map);
    }
}
