// Stand-in for the maker's Gson factory of the start files: the Gson instance for every JSON file of
// the client (link files, start parameters, jar info files, settings). Written from its callers.
package ch.abacus.atk.start;

import ch.abacus.java.Version;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.function.Function;

public class STRGsonFactory {

    /** Gson with LocalDateTime as ISO text and Version as its text. */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, textAdapter(LocalDateTime::toString, LocalDateTime::parse))
                .registerTypeAdapter(Version.class, textAdapter(Version::getText, Version::parse))
                .create();
    }

    private static <T> TypeAdapter<T> textAdapter(Function<T, String> toText, Function<String, T> fromText) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(toText.apply(value));
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return fromText.apply(in.nextString());
            }
        }.nullSafe();
    }

    /** A UTF-8 reader of the file. */
    public static Reader readerFromFile(File file) throws FileNotFoundException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * The cookies of the link file as one program argument: Base64 of their JSON, so it holds no
     * space or shell character.
     */
    public static String getCookiesAsParamString(STRLinkFileContainer linkFile) {
        String json = createGson().toJson(linkFile.getAdditionalAuthCookies());
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
