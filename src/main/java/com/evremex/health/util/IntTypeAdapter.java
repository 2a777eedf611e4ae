/*
 * Gson adapter that reads a JSON number or string as an Integer: JSON null, an empty string or a
 * string that RegexUtils.isZh accepts become null, and anything else is parsed as an int, with
 * unparsable text raising JsonSyntaxException.
 */
package com.evremex.health.util;

import android.util.Log;

import com.blankj.utilcode.util.RegexUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class IntTypeAdapter extends TypeAdapter<Number> {
    @Override
    public Number read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        } else {
            try {
                String str = reader.nextString();
                // Example: "42" and 42 give 42, "" gives null and is logged, and "4.5" throws
                // because parseInt rejects decimals.
                if (!"".equals(str) && !RegexUtils.isZh(str))
                    return Integer.parseInt(str);
                else {
                    Log.e("IntTypeAdapter", "read: result = " + str);
                    return null;
                }
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException(e);
            }
        }
    }

    @Override
    public void write(JsonWriter writer, Number value) throws IOException {
        writer.value(value);
    }

}
