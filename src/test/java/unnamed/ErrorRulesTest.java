/*
 * Pins down how error responses are classified and read. typeOf builds an ApiError from a status
 * code and body and returns its generic type; parse runs ApiErrorParser over a body alone. The
 * cases fix the status ranges, which body shapes yield a ServerError, and which entry wins when a
 * body holds several kinds of error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How an error response becomes an ApiError: its generic type, its server error and their order.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorRulesTest {

    @Before
    public void keepLogLinesHere() throws Exception {
        // Before each case, the log service is replaced so any log lines go to the capturing
        // client.
        Channel.installLogService();
    }

    private static ApiErrorType typeOf(int status, String body) {
        return new ApiError(status, new Buffer().writeUtf8(body)).getGenericError();
    }

    private static ServerError parse(String body) {
        return new ApiErrorParser().parse(new Buffer().writeUtf8(body));
    }

    @Test
    public void statusCodesMapToGenericTypes() {
        // Below 400 there is no generic type: 399 gives null.
        assertNull(typeOf(399, "{}"));
        assertEquals(ApiErrorType.MALFORMED_REQUEST, typeOf(400, "{}"));
        assertEquals(ApiErrorType.UNAUTHORIZED, typeOf(401, "{}"));
        // A 403 is split by the body's code: permission_denied gives FORBIDDEN and
        // authentication_failed gives TOKEN_EXPIRED.
        assertEquals(ApiErrorType.FORBIDDEN, typeOf(403, "{\"code\": \"permission_denied\"}"));
        assertEquals(ApiErrorType.TOKEN_EXPIRED, typeOf(403, "{\"code\": \"authentication_failed\"}"));
        assertEquals(ApiErrorType.NOT_FOUND, typeOf(404, "{}"));
        // 405 has no type of its own and falls back to UNKNOWN_ERROR, while 499 reads as
        // TOKEN_EXPIRED even with an empty body.
        assertEquals(ApiErrorType.UNKNOWN_ERROR, typeOf(405, "{}"));
        assertEquals(ApiErrorType.TOKEN_EXPIRED, typeOf(499, ""));
        // From 500 through 599 the result is INTERNAL_SERVER_ERROR whatever the body; 600 lies
        // outside that range and is unknown.
        assertEquals(ApiErrorType.INTERNAL_SERVER_ERROR, typeOf(500, "oops"));
        assertEquals(ApiErrorType.INTERNAL_SERVER_ERROR, typeOf(599, ""));
        assertEquals(ApiErrorType.UNKNOWN_ERROR, typeOf(600, ""));
    }

    @Test
    public void eachBodyShapeGivesItsDetails() {
        // A top-level code gives the primary error, and the top-level user_message becomes the
        // message.
        ServerError business = parse("{\"code\": \"ride_full\", \"message\": \"m\", \"user_message\": \"Full\"}");
        assertEquals("ride_full", business.getPrimaryError().getCode());
        assertEquals("Full", business.getMessage());

        ServerError nonField = parse("{\"non_field_errors\": [{\"code\": \"invalid_credentials\", \"user_message\": \"Wrong\"}]}");
        assertEquals("invalid_credentials", nonField.getPrimaryError().getCode());
        assertEquals("Wrong", nonField.getMessage());

        // A field entry with only a debug message gives a primary error, but getMessage is null
        // because no entry has a user_message.
        ServerError field = parse("{\"email\": [{\"code\": \"required\", \"message\": \"Email is required\"}]}");
        assertEquals("Email is required", field.getPrimaryError().getMessage());
        assertTrue(field.containsCode("required"));
        assertNull(field.getMessage());

        // Entries nested in an object under a field are found as well.
        ServerError nested = parse("{\"address\": {\"city\": [{\"code\": \"blank\", \"user_message\": \"City?\"}]}}");
        assertEquals("blank", nested.getPrimaryError().getCode());
        assertEquals("City?", nested.getMessage());
        assertTrue(nested.containsCode("blank"));

        // A body that is not a JSON object, such as HTML or an empty string, gives no ServerError
        // at all.
        assertNull(parse("<html>Bad gateway</html>"));
        assertNull(parse(""));
    }

    @Test
    public void thePrimaryErrorAndTheMessageFollowTheirOrder() {
        // The top-level code wins the primary error over non-field and field entries. The message
        // skips the empty top-level user_message and the first non-field entry, which has none,
        // and lands on "Non field".
        ServerError all = parse("{\"code\": \"business\", \"user_message\": \"\","
                + " \"non_field_errors\": [{\"code\": \"a\"}, {\"code\": \"b\", \"user_message\": \"Non field\"}],"
                + " \"email\": [{\"code\": \"c\", \"user_message\": \"Field\"}]}");
        assertEquals("business", all.getPrimaryError().getCode());
        assertEquals("Non field", all.getMessage());

        // Flat field entries outrank nested ones even though address comes first: the primary
        // error is email's first entry, c, and the message is the first user_message in email,
        // "Second", not "Nested".
        ServerError fields = parse("{\"address\": {\"city\": [{\"code\": \"n\", \"user_message\": \"Nested\"}]},"
                + " \"email\": [{\"code\": \"c\"}, {\"code\": \"d\", \"user_message\": \"Second\"}]}");
        assertEquals("c", fields.getPrimaryError().getCode());
        assertEquals("Second", fields.getMessage());

        // A body with only a message still yields a ServerError, but one without a primary error.
        assertNull(parse("{\"message\": \"only a message\"}").getPrimaryError());
    }
}
