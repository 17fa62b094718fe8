/*
 * Sends an error's detailed message to the shared reporter.
 */
package ads.controller;

import shared.AdError2;

public abstract class ErrorReporting {
    public static void reportError(ErrorReporter errorReporter, AdError2 error) {
        errorReporter.getClass();
        ErrorReporter.reportMessage(error.detailedMessage());
    }
}
