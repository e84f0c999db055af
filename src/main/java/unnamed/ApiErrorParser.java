/*
 * Turns a JSON error body into a ServerError. The body is read once into a generic Map, which is
 * then read in three ways. Top-level list values become field errors, or non-field errors under
 * "non_field_errors". Top-level object values become nested field errors. The whole top-level
 * object is also read as one business error detail. An I/O or JSON data failure logs a warning and
 * returns null, so callers treat a null ServerError as meaning no details are available.
 */
package unnamed;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import okio.BufferedSource;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiErrorParser {

    private final String tag = ApiErrorParser.class.getSimpleName();

    private final String nonFieldErrorsKey = "non_field_errors";

    /**
     * A single Moshi instance per parser, shared by all the helper methods below.
     */
    Moshi moshi;

    public ApiErrorParser() {
        moshi = new Moshi.Builder()
                .build();
    }

    public ServerError parse(BufferedSource responseBody ){
        ServerError error = null;
        try {
            Map<String, Object> map = moshi.adapter(Map.class)
                    .fromJson(responseBody);

            Set<String> keys = map.keySet();

            // FieldErrors
            List<FieldError> fieldErrors = new ArrayList<>();
            List<ServerErrorDetail> nonFieldErrorDetails = null;
            // Only list values are considered here, and strings, numbers and objects are skipped.
            // For example, {"email":[{"code":"x"}]} becomes a FieldError named email with one
            // detail.
            for( String key : keys ){
                if (!(map.get(key) instanceof List)) {
                    continue;
                }
                if( key.equals(nonFieldErrorsKey) ){
                    nonFieldErrorDetails = parseDetails((List) map.get(key));
                } else {
                    FieldError fieldError = new FieldError(key, parseDetails((List) map.get(key)));
                    fieldErrors.add(fieldError);
                }
            }

            // The builder drops empty lists, so parts with nothing in them end up as null.
            error = new ServerError.Builder()
                    .setBusinessError(parseBusinessError(map))
                    .setNonFieldErrors(nonFieldErrorDetails)
                    .setFieldErrors(fieldErrors)
                    .setNestedFieldErrors(parseFieldErrors(map))
                    .build();

        } catch (IOException e) {
            Logger.getInstance().logWarning(tag, "IOException when parsing API error JSON.\nException: " + e.toString());
        } catch (JsonDataException e) {
            Logger.getInstance().logWarning(tag, "JsonDataException when parsing API error JSON.\nException: " + e.toString());
        }
        return error;
    }

    private List<NestedFieldError> parseFieldErrors(Map<String, Object> map ){
        Set<String> keys = map.keySet();
        List<NestedFieldError> fieldErrors = new ArrayList<>();

        for( String key : keys ){
            Object maybeNestedField = map.get(key);

            try {
                // A value that is not a Map throws ClassCastException and is skipped. Lists are
                // never Maps, so this pass and the list pass above never pick up the same key. A
                // nested value that is not a list also throws here, which discards the whole
                // nested field.
                Map nestedField = (Map) maybeNestedField;

                if( nestedField == null ){
                    continue;
                }

                List<FieldError> errors = new ArrayList<>();
                for( Object fieldName : nestedField.keySet() ){
                    FieldError error = new FieldError((String)fieldName, parseDetails((List) nestedField.get(fieldName)));
                    errors.add(error);
                }

                NestedFieldError fieldError = new NestedFieldError(key, errors);
                fieldErrors.add(fieldError);

            } catch( ClassCastException exception ){

                // Throw away this field
                continue;
            }
        }
        // Returns null instead of an empty list when no key held an object.
        return fieldErrors.size() == 0 ? null : fieldErrors;
    }

    /**
     * Moshi converts the raw maps into typed details. An element it cannot map throws
     * JsonDataException, which only parse catches, so that failure discards the whole error. An
     * empty result becomes null.
     */
    private List<ServerErrorDetail> parseDetails(List<Map> map ){
        if( map == null ) {
            return null;
        }

        ParameterizedType type = Types.newParameterizedType(List.class, ServerErrorDetail.class);
        List<ServerErrorDetail> errors = moshi.<List<ServerErrorDetail>>adapter(type)
                .fromJsonValue(map);

        if( errors == null || errors.size() == 0 ) {
            return null;
        }
        return errors;
    }

    /**
     * The whole top-level object is read as one detail, with unknown keys skipped by Moshi. The
     * result is kept only when it has a code or a user_message, so a body holding just "message"
     * gives no business error.
     */
    private ServerErrorDetail parseBusinessError(Map map ){
        if( map == null ) return null;

        ServerErrorDetail error = moshi.adapter(ServerErrorDetail.class)
                .fromJsonValue(map);

        if( error.getCode() == null && error.getUserMessage() == null ){
            return null;
        }

        return error;
    }
}
