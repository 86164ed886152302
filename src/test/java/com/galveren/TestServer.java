package com.galveren;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.StandInServer;

/**
 * Starts the stand-in server on a test folder with the plug-in from the test class path. Update
 * checks go to a free port on this machine, where the stand-in's latest-version responder listens
 * once a test types that line.
 */
final class TestServer {
    static {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Set in the static block, so both properties exist before any server starts.
        System.setProperty(StandInServer.UPDATE_PORT_PROPERTY, String.valueOf(port));
        System.setProperty(UpdateChecker.URL_PROPERTY, "http://127.0.0.1:" + port + "/");
    }

    private TestServer() {
    }

    static StandInServer start(File folder) throws Exception {
        return StandInServer.start(folder, TestServer.class.getClassLoader());
    }

    static File dataFolder(File folder) {
        return new File(folder, "plugins/Temp4Boost");
    }

    /** Writes the bundled config.yml, changed by edit, where the plug-in will read it. */
    static void writeConfig(File folder, Consumer<YamlConfiguration> edit) throws Exception {
        YamlConfiguration config;
        try (Reader in = new InputStreamReader(TestServer.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8)) {
            config = YamlConfiguration.loadConfiguration(in);
        }
        edit.accept(config);
        // Saved before start so the plug-in reads the edited file.
        config.save(new File(dataFolder(folder), "config.yml"));
    }
}
