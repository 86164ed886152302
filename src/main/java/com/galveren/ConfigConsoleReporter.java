/*
 * Writes the result of config preparation to the plugin logger, each line tagged with the source:
 * notices at info level, warnings at warning level and errors at severe level, then the healed
 * fields and any backup path. After that the diagnostics log their own audit. Either argument may
 * be null, and its part is then skipped.
 */
package com.galveren;

import java.util.logging.Logger;

/** Logs the outcome of config preparation, then the config audit. */
final class ConfigConsoleReporter {
    private ConfigConsoleReporter() {
    }

    static void logSummary(App plugin, String source, ConfigRuntimeReport report, ConfigDiagnostics diagnostics) {
        Logger logger = plugin.getLogger();
        if (report != null) {
            for (String notice : report.notices()) logger.info("Config [" + source + "]: " + notice);
            for (String warning : report.warnings()) logger.warning("Config [" + source + "]: " + warning);
            for (String error : report.errors()) logger.severe("Config [" + source + "]: " + error);
            if (report.configHealed) {
                logger.info("Config [" + source + "]: added " + String.join(", ", report.healedSafeFields()));
                if (report.backupFile != null) logger.info("Config [" + source + "]: backup of the previous file: " + report.backupFile.getPath());
            }
        }
        if (diagnostics != null) diagnostics.log(logger, plugin.prefix(), source);
    }
}
