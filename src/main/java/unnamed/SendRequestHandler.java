/*
 * Bridges a generic API call from Flutter: reads path, method and parameters from the channel
 * call, validates them, runs the request through the shared ApiClient and replies with a JSON
 * envelope. Every reply, success or failure, goes through result.success carrying a ChannelResult
 * whose success flag tells the two apart, and each is posted to the main thread. Validation
 * failures and API errors are both mapped to an ErrorResponse with a code, a debug message, an
 * optional user message and an optional HTTP status.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.moshi.Json;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

public class SendRequestHandler implements MethodChannel.MethodCallHandler {
    /**
     * Held weakly so the handler does not keep the activity alive; it is only needed to resolve
     * message string resources and may be gone by the time an API error arrives.
     */
    private WeakReference<Context> contextRef;
    ApiClient api;

    public SendRequestHandler(Context context) {
        super();
        this.api = ApiClient.getInstance();
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        logMessage("Received SendRequest native call");

        String path = null;
        try {
            // call.argument is generic, so a value of another type fails here with a
            // ClassCastException at the assignment; the three reads below follow the same pattern
            // with different keys.
            path = call.argument("path");
        } catch (ClassCastException e) {
            ErrorResponse errorResponse = new ErrorResponse(
                    ErrorType.INVALID_ARGUMENT_TYPE.getCode(),
                    ErrorType.INVALID_ARGUMENT_TYPE.buildMessage("path", "String", "[something else]"),
                    null, null);
            logMessage("Reached an internal error when calling the API: " + errorResponse.serializeBody());
            sendError(errorResponse, result);
            // Returning after the first bad argument means only one error is reported per call,
            // checked in the order path, method, parameters.
            return;
        }

        String httpMethod = null;
        try {
            httpMethod = call.argument("method");
        } catch (ClassCastException e) {
            ErrorResponse errorResponse = new ErrorResponse(
                    ErrorType.INVALID_ARGUMENT_TYPE.getCode(),
                    ErrorType.INVALID_ARGUMENT_TYPE.buildMessage("method", "String", "[something else]"),
                    null, null);
            logMessage("Reached an internal error when calling the API: " + errorResponse.serializeBody());
            sendError(errorResponse, result);
            return;
        }

        String bodyParams = null;
        try {
            // Unlike path and method, a missing parameters value is never rejected; the request is
            // built with a null body.
            bodyParams = call.argument("parameters");
        } catch (ClassCastException e) {
            ErrorResponse errorResponse = new ErrorResponse(
                    ErrorType.INVALID_ARGUMENT_TYPE.getCode(),
                    ErrorType.INVALID_ARGUMENT_TYPE.buildMessage("parameters", "String", "[something else]"),
                    null, null);
            logMessage("Reached an internal error when calling the API: " + errorResponse.serializeBody());
            sendError(errorResponse, result);
            return;
        }

        // Path and method must be present for us to be able to make the request
        if (path == null) {
            // getMessage passes null for expected and received, and the MISSING_ARGUMENT text uses
            // only the name, giving Missing required argument: "path".
            ErrorResponse errorResponse = new ErrorResponse(
                    ErrorType.MISSING_ARGUMENT.getCode(),
                    ErrorType.MISSING_ARGUMENT.getMessage("path"),
                    null, null);

            logMessage("Reached an internal error when calling the API: " + errorResponse.serializeBody());
            sendError(errorResponse, result);
            return;
        }

        if (httpMethod == null) {
            ErrorResponse errorResponse = new ErrorResponse(
                    ErrorType.MISSING_ARGUMENT.getCode(),
                    ErrorType.MISSING_ARGUMENT.getMessage("method"),
                    null, null);

            logMessage("Reached an internal error when calling the API: " + errorResponse.serializeBody());
            sendError(errorResponse, result);
            return;
        }

        // A null from HttpMethod.parse is reported as an invalid value whose message lists get,
        // post, put and delete as the accepted choices.
        HttpMethod method = HttpMethod.parse(httpMethod);
        if (method == null) {
            ErrorResponse errorResponse = new ErrorResponse(
                    ErrorType.INVALID_ARGUMENT_VALUE.getCode(),
                    ErrorType.INVALID_ARGUMENT_VALUE.buildMessage("method", "One of these: get, post, put, delete", "[something else]"),
                    null, null);

            logMessage("Reached an internal error when calling the API: " + errorResponse.serializeBody());
            sendError(errorResponse, result);
            return;
        }

        logMessage("All good! Sending the API call");
        // bodyParams is already serialized text from Dart, and ApiRequest returns it unchanged as
        // the request body.
        ApiRequest apiRequest = new ApiRequest(path, method, bodyParams);
        // Both callbacks reply through postResult, so the answer reaches Flutter on the main
        // thread whichever thread ApiClient calls back on.
        api.execute(apiRequest, new ApiClient.Callback<GenericResponse>() {
            @Override
            public void onSuccess(GenericResponse response) {
                // The body may carry authentication tokens, so it is not logged
                logMessage("API response was successful");
                // Only the raw body text is returned to Flutter; the tokens GenericResponse parsed
                // are not forwarded in the envelope.
                sendSuccess(response, result);
            }

            @Override
            public void onFailure(ApiError error) {
                logMessage("API response was error: " + error.toString());
                sendApiError(error, result);
            }
        });
    }

    private void postResult(final ChannelResult channelResult, final MethodChannel.Result result) {
        // Flutter result methods must be called on the platform main thread, so every reply is
        // posted to the main looper, even when the caller is already on it.
        new Handler(Looper.getMainLooper()).post(() -> deliverResult(result, channelResult));
    }

    private static void deliverResult(MethodChannel.Result result, ChannelResult channelResult) {
        // The envelope is JSON with data and success keys, and data holds either the response body
        // or an ErrorResponse JSON string, so an error reads like
        // {"data":"{\"code\":...}","success":false} with the payload nested inside a string.
        result.success(channelResult.serializeBody());
    }

    private void sendSuccess(GenericResponse response, MethodChannel.Result result) {
        logMessage("Sending success response to Flutter");
        ChannelResult channelResult = new ChannelResult(response.getBody(), true);
        postResult(channelResult, result);
    }

    private void sendError(ErrorResponse errorResponse, MethodChannel.Result result) {
        logMessage("Sending error response to Flutter: " + errorResponse.serializeBody());
        ChannelResult channelResult = new ChannelResult(errorResponse.serializeBody(), false);
        postResult(channelResult, result);
    }

    private void sendApiError(ApiError apiError, MethodChannel.Result result) {
        // Cases are tried in a fixed order: no connectivity, expired token, a parsed server error,
        // then any other generic type while the context is still alive; whatever is left falls
        // back to unknownError.
        ApiErrorType errorType = apiError.getGenericError();
        ServerError serverError = apiError.getServerError();
        ErrorResponse errorResponse = null;
        if (ApiErrorType.NO_CONNECTIVITY.equals(errorType)) {
            // The user message for lost connectivity comes from a string resource, or stays null
            // if the activity has been collected.
            String humanMessage = contextRef.get() != null
                    ? contextRef.get().getString(errorType.getMessageResId())
                    : null;
            errorResponse = new ErrorResponse(
                    "internet_connection_missing",
                    "Obtained a NO_CONNECTIVITY error when calling the API",
                    humanMessage,
                    apiError.getStatusCode());
        } else if (ApiErrorType.TOKEN_EXPIRED.equals(errorType)) {
            errorResponse = new ErrorResponse(
                    "authentication_expired",
                    "Obtained a TOKEN_EXPIRED error when calling the API",
                    apiError.getUserMessage(),
                    apiError.getStatusCode());
        } else if (serverError != null) {
            // Only the primary detail is forwarded; if the server error has none, errorResponse
            // stays null and the unknownError fallback is used.
            ServerErrorDetail detail = serverError.getPrimaryError();
            if (detail != null) {
                errorResponse = new ErrorResponse(
                        detail.getCode(),
                        detail.getMessage(),
                        detail.getUserMessage(),
                        apiError.getStatusCode());
            }
        } else if (errorType != null && contextRef.get() != null) {
            // The enum constant's name is used verbatim both as the code and inside the debug
            // message.
            String humanMessage = contextRef.get().getString(errorType.getMessageResId());
            errorResponse = new ErrorResponse(
                    errorType.name(),
                    "Obtained a " + errorType.name() + " error when calling the API",
                    humanMessage,
                    apiError.getStatusCode());
        }

        // Reached when there is neither a generic type nor a server error, when the context is
        // gone for a generic type other than the first two, or when a server error has no primary
        // detail.
        if (errorResponse == null) {
            errorResponse = new ErrorResponse(
                    "unknownError",
                    "Something bad happened and we couldn't parse the error",
                    null,
                    null);
        }

        sendError(errorResponse, result);
    }

    private void logMessage(String message) {
        // Every message from this handler logs at verbose level under one shared tag.
        Logger.getInstance().logVerbose("SendRequestCallHandler", message);
    }

    /**
     * Internal validation error kinds, each mapped to a snake_case code and to a message template
     * that may use the argument name, the expected value and the received value.
     */
    enum ErrorType {
        INVALID_ARGUMENTS,
        INVALID_ARGUMENT_TYPE,
        INVALID_ARGUMENT_VALUE,
        MISSING_ARGUMENT;

        /**
         * Every constant has a case; Java still requires a return after the switch, so the final
         * line is reached only if a constant is added without one.
         */
        private String getCode() {
            switch (this) {
                case INVALID_ARGUMENTS:
                    return "invalid_arguments";
                case INVALID_ARGUMENT_TYPE:
                    return "invalid_argument_type";
                case INVALID_ARGUMENT_VALUE:
                    return "invalid_argument_value";
                case MISSING_ARGUMENT:
                    return "missing_argument";
            }
            return "invalid_arguments";
        }

        /**
         * Passes null for expected and received; the MISSING_ARGUMENT and INVALID_ARGUMENTS texts
         * use neither, while the other two would print them as null.
         */
        private String getMessage(String argument) {
            return buildMessage(argument, null, null);
        }

        /**
         * The text lists received before expected, the reverse of the parameter order:
         * INVALID_ARGUMENT_TYPE with ("method", "String", "[something else]") gives Incorrect type
         * for argument "method", received "[something else]", expected "String".
         */
        private String buildMessage(String argument, String expected, String received) {
            switch (this) {
                case INVALID_ARGUMENTS:
                    return "Incorrect arguments sent to SendRequest call";

                case INVALID_ARGUMENT_TYPE:
                    return "Incorrect type for argument \"" + argument + "\", received \"" + received + "\", expected \"" + expected + "\"";

                case INVALID_ARGUMENT_VALUE:
                    return "Incorrect value for argument \"" + argument + "\", received \"" + received + "\", expected \"" + expected + "\"";

                case MISSING_ARGUMENT:
                    return "Missing required argument: \"" + argument + "\"";
            }
            return "Unknown error for argument \"" + argument + "\"";
        }
    }

    /**
     * Envelope returned to Flutter for every call; the Json annotations fix its keys as data and
     * success.
     */
    static class ChannelResult extends JsonBody {
        @Json(name = "data")
        String data;

        @Json(name = "success")
        boolean success;

        public ChannelResult(String data, boolean success) {
            this.data = data;
            this.success = success;
        }

        @Override
        public String serializeBody() {
            // toJson is given the runtime class, so the keys come from the annotations declared in
            // this class.
            return super.toJson(getClass());
        }
    }

    /**
     * Error payload that ends up as a string inside ChannelResult.data; argument errors leave
     * userMessage and httpStatusCode null.
     */
    static class ErrorResponse extends JsonBody {
        @Json(name = "code")
        private String code;

        @Json(name = "debug_message")
        private String debugMessage;

        @Json(name = "user_message")
        private String userMessage;

        @Json(name = "http_status_code")
        private Integer httpStatusCode;

        public ErrorResponse(String code, String debugMessage, String userMessage, Integer httpStatusCode) {
            this.code = code;
            this.debugMessage = debugMessage;
            this.userMessage = userMessage;
            this.httpStatusCode = httpStatusCode;
        }

        @Override
        public String serializeBody() {
            return super.toJson(getClass());
        }
    }
}
