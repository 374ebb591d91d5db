/*
 * Checks how okhttp3's ResponseBody turns content into text. A string body gets a UTF-8 content
 * type and a length counted in bytes, byte and buffer bodies read back, and charStream returns the
 * same Reader on every call. The second test shows that a declared charset is used for both
 * encoding and decoding, and that a leading byte order mark overrides it for string() and
 * charStream() alike.
 */
package okhttp3;

import java.io.Reader;
import java.nio.charset.StandardCharsets;

import okio.Buffer;
import okio.ByteString;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ResponseBodyTest {
    /**
     * Reads one char at a time until read returns -1 at the end of the stream.
     */
    private static String read(Reader reader) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c; (c = reader.read()) != -1; ) text.append((char) c);
        return text.toString();
    }

    @Test
    public void bodiesReadBackAsText() throws Exception {
        ResponseBody text = ResponseBody.create(MediaType.parse("text/plain"), "h\u00e9");
        assertEquals("text/plain; charset=utf-8", text.contentType().toString());
        // The length is 3 bytes: 'h' takes one byte and é takes two in UTF-8.
        assertEquals(3, text.contentLength());
        assertEquals("h\u00e9", text.string());

        ResponseBody bytes = ResponseBody.create(null, new byte[]{'h', 'i'});
        assertEquals(2, bytes.contentLength());
        Reader reader = bytes.charStream();
        assertSame(reader, bytes.charStream());
        assertEquals("hi", read(reader));

        Buffer source = new Buffer().writeUtf8("ok");
        // -1 is passed as the content length of a body whose length is unknown.
        assertEquals("ok", ResponseBody.create(null, -1, source).string());
    }

    @Test
    public void declaredCharsetYieldsToAByteOrderMark() throws Exception {
        MediaType latin1 = MediaType.parse("text/plain; charset=iso-8859-1");
        assertEquals("\u00e9", ResponseBody.create(latin1, new byte[]{(byte) 0xe9}).string());
        // Encoding also follows the declared charset, giving one byte for é in ISO-8859-1.
        ResponseBody encoded = ResponseBody.create(latin1, "\u00e9");
        assertEquals(1, encoded.contentLength());
        assertEquals("\u00e9", read(encoded.charStream()));

        // The bytes begin with the UTF-16 big-endian byte order mark, which wins over the declared
        // Latin-1.
        byte[] utf16 = ByteString.decodeHex("feff00680069").toByteArray();
        assertEquals("hi", ResponseBody.create(latin1, utf16).string());
        assertEquals("hi", read(ResponseBody.create(latin1, utf16).charStream()));
        // The bytes begin with the UTF-8 byte order mark, which is skipped before decoding.
        byte[] utf8 = ByteString.decodeHex("efbbbfc3a9").toByteArray();
        assertEquals("\u00e9", ResponseBody.create(null, utf8).string());
    }
}
