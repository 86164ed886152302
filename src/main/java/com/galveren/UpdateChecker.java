package com.galveren;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks Spigot's public update endpoint for the latest published version of the resource, as plain
 * text. The system property t4b.update-url, read at each check, points it at another address.
 */
final class UpdateChecker {
    static final String URL_PROPERTY = "t4b.update-url";
    private static final String SPIGOT_ENDPOINT = "https://api.spigotmc.org/legacy/update.php?resource=";
    private static final int TIMEOUT_MS = 5000;

    private UpdateChecker() {
    }

    static UpdateCheckResult check(App plugin, int resourceId, String resourceUrl) throws IOException {
        // Read at each call, so setting the property takes effect without a restart.
        String override = System.getProperty(URL_PROPERTY, "");
        // An override is used as given, and resourceId is then ignored.
        String address = override.isBlank() ? SPIGOT_ENDPOINT + resourceId : override.trim();
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // With both timeouts set, a silent endpoint fails with an IOException after about 5 s
        // rather than hanging.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", plugin.getDescription().getFullName());
        try (InputStream in = connection.getInputStream()) {
            // At most 256 bytes are read and then trimmed, which is enough for a version string. A
            // longer body is cut off.
            String body = new String(in.readNBytes(256), StandardCharsets.UTF_8).trim();
            return new UpdateCheckResult(body, address);
        } finally {
            // Runs even when reading throws, and the IOException still reaches the caller.
            connection.disconnect();
        }
    }

    /**
     * Compares dotted versions number by number; a missing part counts as 0 and anything after the
     * digits of a part (such as "-SNAPSHOT") is ignored. Negative when a is older than b.
     */
    static int compareVersions(String a, String b) {
        // A null version counts as all zeros. "1.2" equals "1.2.0", and "v1.10" is newer than
        // "1.9".
        String[] left = a == null ? new String[0] : a.trim().split("\\.");
        String[] right = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int compare = Long.compare(number(left, i), number(right, i));
            if (compare != 0) return compare;
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) return 0L;
        // "2-SNAPSHOT" gives 2, and a part with no leading digits, such as "beta", gives 0.
        String digits = parts[index].trim().replaceFirst("^[vV]", "").replaceFirst("\\D.*$", "");
        // Only the first 18 digits are kept, which keeps parseLong within long range. Nineteen
        // nines would overflow.
        return digits.isEmpty() ? 0L : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }
}
