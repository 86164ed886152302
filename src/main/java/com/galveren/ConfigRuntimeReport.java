/*
 * Holds the result of checking and repairing the config: version flags, a backup file, and four
 * lists of messages. Callers add entries through the add methods, then read the lists as
 * unmodifiable views and get a one-line summary.
 */
package com.galveren;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ConfigRuntimeReport {
  final int currentVersion;
  /**
   * create keeps "unknown" here, while empty replaces it with "not checked yet", so an unchecked
   * report reads differently.
   */
  String detectedVersion = "unknown";
  boolean compatibilityMode = false;
  boolean futureVersion = false;
  boolean bundledConfigMissing = false;
  boolean configUnreadable = false;
  boolean autoHealDisabled = false;
  boolean configHealed = false;
  File backupFile;

  private final List<String> notices = new ArrayList<>();
  private final List<String> warnings = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private final List<String> healedSafeFields = new ArrayList<>();

  private ConfigRuntimeReport(int currentVersion) {
    this.currentVersion = currentVersion;
  }

  static ConfigRuntimeReport empty(int currentVersion) {
    ConfigRuntimeReport report = new ConfigRuntimeReport(currentVersion);
    report.detectedVersion = "not checked yet";
    return report;
  }

  static ConfigRuntimeReport create(int currentVersion) {
    return new ConfigRuntimeReport(currentVersion);
  }

  void notice(String message) {
    // Null or blank messages are dropped, so each list holds only non-blank text; duplicates are
    // kept.
    if (message != null && !message.isBlank()) notices.add(message);
  }

  void warn(String message) {
    if (message != null && !message.isBlank()) warnings.add(message);
  }

  void error(String message) {
    if (message != null && !message.isBlank()) errors.add(message);
  }

  void healedSafeField(String path) {
    if (path != null && !path.isBlank()) healedSafeFields.add(path);
  }

  List<String> notices() {
    // These are views rather than copies, so later adds show through to a caller that already
    // holds one.
    return Collections.unmodifiableList(notices);
  }

  List<String> warnings() {
    return Collections.unmodifiableList(warnings);
  }

  List<String> errors() {
    return Collections.unmodifiableList(errors);
  }

  List<String> healedSafeFields() {
    return Collections.unmodifiableList(healedSafeFields);
  }

  String summary() {
    // Flags are checked in a fixed order: unreadable, then future version, then compatibility
    // mode. For example, future and compatibility both set with detectedVersion "v2" gives "future
    // config v2; auto-heal disabled".
    String base;
    if (configUnreadable) base = "config unreadable; auto-heal disabled";
    else if (futureVersion) base = "future config " + detectedVersion + "; auto-heal disabled";
    else if (compatibilityMode) base = "compatibility auto-heal (" + detectedVersion + ")";
    else base = "v" + currentVersion + " current";
    // The healed count is added to any base text, e.g. "v3 current, added=2".
    if (configHealed) return base + ", added=" + healedSafeFields.size();
    return base;
  }
}
