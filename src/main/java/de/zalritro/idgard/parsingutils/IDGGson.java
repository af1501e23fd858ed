package de.zalritro.idgard.parsingutils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * This class is used to created instance of gson.
 */

public class IDGGson {

    private static Gson gson = null;

    static {
        // Built once at class load. serializeNulls writes null fields as JSON null.
        gson = new GsonBuilder().serializeNulls().create();
    }

    /**
     * Returns the instance of gson.
     *
     * @return gson instance.
     */
    public static Gson gson() {
        return gson;
    }
}
