package com.jalvonia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import jp.tjkapp.adfurikunsdk.moviereward.AdTestSupport;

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

    public List<String> lines() {
        try {
            return Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits (AdTestSupport.await) until the line came times times, and fails if it came more often. */
    public void await(String line, long times) throws InterruptedException {
        AdTestSupport.await(() -> count(line) >= times);
        assertEquals(line, times, count(line));
    }

    private long count(String line) {
        return lines().stream().filter(line::equals).count();
    }
}
