/*
 * Base for response types, offering a Moshi parser that builds a new Moshi instance on each call
 * and adapts the requested class. Read failures and JSON shape mismatches are logged as warnings
 * and both yield null, so every caller must handle a null result.
 */
package unnamed;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import okio.BufferedSource;

import java.io.IOException;

public abstract class JsonObject {
    private static final String TAG = "JsonObject";

    public static <T extends JsonObject> T parseJson(BufferedSource inputSource, Class tClass) {
        try {
            return (T) new Moshi.Builder().build().adapter(tClass).fromJson(inputSource);
        } catch (IOException e) {
            Logger.getInstance().logWarning(TAG, "IOException when parsing " + tClass.getSimpleName() + " from JSON.\nException: " + e.toString());
        } catch (JsonDataException e) {
            Logger.getInstance().logWarning(TAG, "JsonDataException when parsing " + tClass.getSimpleName() + " from JSON.\nException: " + e.toString());
        }
        return null;
    }
}
