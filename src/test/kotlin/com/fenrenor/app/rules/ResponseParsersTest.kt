/*
 * Pins down how ResponseParsers reads JSON bodies. An object is taken from the first listed key
 * whose value is an object, or from the top level. A list comes from a bare array, a known key, or
 * any array-valued key. An error text comes from error, message or msg, with a generic fallback.
 * The raw body text comes from either the success body or the error body.
 */
package com.fenrenor.app.rules

import com.fenrenor.app.network.Announcement
import com.fenrenor.app.network.Player
import com.fenrenor.app.network.ResponseParsers
import com.google.gson.JsonParseException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ResponseParsersTest {
    /**
     * Builds a Retrofit error response with a JSON media type, the shape the parsers get for
     * failed calls.
     */
    private fun error(code: Int, body: String) =
        Response.error<Any>(code, body.toResponseBody("application/json".toMediaType()))

    @Test
    fun objectsAreUnwrappedFromTheFirstObjectValuedKey() {
        val body = """{"data":[1],"player":{"id":7,"username":"Ana"}}"""
        // "data" holds an array, not an object, so it is skipped and "player" gives id 7.
        assertEquals(7, ResponseParsers.parseObject(body, Player::class.java, "data", "player").id)
        // No listed key is present, so the top-level object itself is read.
        val bea = ResponseParsers.parseObject("""{"id":8,"username":"Bea"}""", Player::class.java, "player")
        assertEquals("Bea", bea.username)
        // A profile without guide_seen counts as a guide already seen.
        assertTrue(bea.guideSeen)
        // A top-level array cannot become an object and throws JsonParseException.
        assertThrows(JsonParseException::class.java) { ResponseParsers.parseObject("[]", Player::class.java) }
    }

    @Test
    fun listsAreFoundAsArrayKnownKeyOrAnyArray() {
        assertEquals(1, ResponseParsers.parseList("""[{"id":1,"image_url":"a"}]""", Announcement::class.java).size)
        // "items" comes first, but "announcements" is the one read, so a known key beats key
        // order.
        val known = """{"items":[{"id":9}],"announcements":[{"id":1,"image":"x"},{"id":2,"url":"y"}]}"""
        assertEquals(listOf(1, 2), ResponseParsers.parseList(known, Announcement::class.java).map { it.id })
        // The "image" field fills imageUrl just as "image_url" does in the bare-array case above.
        assertEquals("x", ResponseParsers.parseList(known, Announcement::class.java)[0].imageUrl)
        // With no known key, any key holding an array is used.
        assertEquals(listOf(5), ResponseParsers.parseList("""{"whatever":[{"id":5}]}""", Announcement::class.java).map { it.id })
        // Each of these throws: a body with no array, a null body, and a bare JSON string.
        assertThrows(JsonParseException::class.java) { ResponseParsers.parseList("""{"n":1}""", Announcement::class.java) }
        assertThrows(JsonParseException::class.java) { ResponseParsers.parseList(null, Announcement::class.java) }
        assertThrows(JsonParseException::class.java) { ResponseParsers.parseList("\"texto\"", Announcement::class.java) }
    }

    @Test
    fun errorMessageTriesErrorMessageMsgThenAGenericText() {
        // A string "error" is preferred over "message".
        assertEquals("Torneo lleno", ResponseParsers.errorMessage(error(409, """{"message":"m","error":"Torneo lleno"}""")))
        // When "error" is not a string, "message" is used instead.
        assertEquals("m", ResponseParsers.errorMessage(error(409, """{"error":{"x":1},"message":"m"}""")))
        assertEquals("z", ResponseParsers.errorMessage(error(409, """{"msg":"z"}""")))
        val generic = "No pudimos completar la operación. Intentá de nuevo."
        // An empty error, an HTML page and an empty body all fall back to the same generic text,
        // whatever the status code.
        assertEquals(generic, ResponseParsers.errorMessage(error(500, """{"error":""}""")))
        assertEquals(generic, ResponseParsers.errorMessage(error(502, "<html>Bad gateway</html>")))
        assertEquals(generic, ResponseParsers.errorMessage(error(500, "")))
        // A success response carries no error body, so it yields its own fixed text rather than
        // the generic one.
        assertEquals("Respuesta inválida del servidor", ResponseParsers.errorMessage(Response.success("ok")))
    }

    @Test
    fun bodyStringReadsSuccessOrErrorBody() {
        assertEquals("{}", ResponseParsers.bodyString(Response.success("{}".toResponseBody())))
        assertEquals("nope", ResponseParsers.bodyString(Response.error(404, "nope".toResponseBody())))
        // A success with a null body gives null, not an empty string.
        assertNull(ResponseParsers.bodyString(Response.success(null)))
    }
}
