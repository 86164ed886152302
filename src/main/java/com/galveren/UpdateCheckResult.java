package com.galveren;

/** The latest version the update endpoint named, and the address that named it. */
record UpdateCheckResult(String remoteVersion, String source) {
}
