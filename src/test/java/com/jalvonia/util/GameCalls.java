package com.jalvonia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Reads what reached the native game stand-in (stubs/native): one line a call. */
public final class GameCalls {
    private final File file;

    private GameCalls(File file) {
        this.file = file;
    }

    /** Loads the game library, as the engine does, and starts a fresh record of its calls. */
    public static GameCalls start() throws IOException {
        System.loadLibrary("MyGame");
        File file = File.createTempFile("game-calls", ".txt");
        file.deleteOnExit();
        System.setProperty("game.calls", file.getPath());
        return new GameCalls(file);
    }

    public List<String> lines() throws IOException {
        return Files.readAllLines(file.toPath());
    }

    /** Waits up to five seconds for a line, for calls that come from another thread. */
    public boolean await(String line) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (lines().contains(line)) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
