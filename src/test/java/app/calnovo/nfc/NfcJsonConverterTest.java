/*
 * Checks the NFC JSON converter under Robolectric, so Android classes such as Tag, NdefMessage and
 * Bundle run on the plain JVM. The tests go both ways: a tag and its message become JSON, and JSON
 * records become an NdefMessage again. They also cover the translation of tag type names and the
 * conversion of JSON numbers to bytes. The shared MESSAGE and the example's discoveredTag helper
 * feed the tag test, while the other tests build their own inputs.
 */
package app.calnovo.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcJsonConverterTest {
    /**
     * One MIME record with type "a/b", id 7 and payload bytes -1 and 0. The negative byte shows
     * whether output is unsigned, and the record also serves as the expected value when records
     * are parsed back.
     */
    private static final NdefMessage MESSAGE = new NdefMessage(
            new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "a/b".getBytes(), new byte[] {7}, new byte[] {-1, 0}));

    @Test
    public void describesDiscoveredTag() throws Exception {
        JSObject json = NfcJsonConverter.tagToJSObject(NfcJsonExample.discoveredTag(MESSAGE), MESSAGE);

        // The id bytes 4, 0xA1 and 0x7F come out unsigned, so 0xA1 appears as 161.
        assertEquals("[4,161,127]", json.getJSONArray("id").toString());
        assertEquals("[\"android.nfc.tech.NfcA\",\"android.nfc.tech.Ndef\"]", json.getJSONArray("techTypes").toString());
        assertEquals("NFC Forum Type 2", json.getString("type"));
        // The value 137 is the EXTRA_NDEF_MAXLENGTH that discoveredTag puts in the Ndef extras.
        assertEquals(137, json.getInt("maxSize"));
        assertTrue(json.getBoolean("isWritable"));
        assertFalse(json.getBoolean("canMakeReadOnly"));
        assertEquals(1, json.getJSONArray("ndefMessage").length());
    }

    @Test
    public void turnsMessageIntoRecordsWithUnsignedBytes() throws Exception {
        JSONArray records = NfcJsonConverter.messageToJSONArray(MESSAGE);

        assertEquals("[{\"tnf\":2,\"type\":[97,47,98],\"id\":[7],\"payload\":[255,0]}]", records.toString());
        assertNull(NfcJsonConverter.messageToJSONArray(null));
    }

    @Test
    public void buildsMessageFromRecords() throws Exception {
        // The second record gives only tnf, so its type, id and payload must default to empty.
        JSArray records = new JSArray("[{\"tnf\":2,\"type\":[97,47,98],\"id\":[7],\"payload\":[255,0]},{\"tnf\":0}]");

        NdefMessage message = NfcJsonConverter.jsonArrayToMessage(records);

        // NdefRecord equality compares tnf, type, id and payload, so the parsed record must match
        // MESSAGE byte for byte.
        assertEquals(MESSAGE.getRecords()[0], message.getRecords()[0]);
        NdefRecord empty = message.getRecords()[1];
        assertEquals(NdefRecord.TNF_EMPTY, empty.getTnf());
        assertEquals(0, empty.getType().length + empty.getId().length + empty.getPayload().length);
    }

    @Test
    public void leavesOutNdefFieldsForTagWithoutNdef() {
        // The tag has only NfcA with empty extras, so it has no Ndef technology.
        Tag tag = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);

        JSObject json = NfcJsonConverter.tagToJSObject(tag, null);

        assertEquals("[\"id\",\"techTypes\"]", json.names().toString());
        assertEquals(0, NfcJsonConverter.tagToJSObject(null, null).length());
    }

    @Test
    public void translatesForumTypesAndPassesOthersThrough() {
        for (int i = 1; i <= 4; i++) {
            assertEquals("NFC Forum Type " + i, NfcJsonConverter.translateType("org.nfcforum.ndef.type" + i));
        }
        // Names that are not Forum types, like this one, are returned unchanged.
        assertEquals("com.nxp.ndef.mifareclassic", NfcJsonConverter.translateType("com.nxp.ndef.mifareclassic"));
        assertNull(NfcJsonConverter.translateType(null));
    }

    @Test
    public void rejectsInvalidRecords() throws Exception {
        // An empty array, null, or a record without tnf each raise JSONException, while tnf 8 lies
        // outside the 3-bit range 0 to 7 and raises IllegalArgumentException.
        assertThrows(JSONException.class, () -> NfcJsonConverter.jsonArrayToMessage(new JSArray()));
        assertThrows(JSONException.class, () -> NfcJsonConverter.jsonArrayToMessage(null));
        assertThrows(JSONException.class, () -> NfcJsonConverter.jsonArrayToMessage(new JSArray("[{\"payload\":[1]}]")));
        assertThrows(IllegalArgumentException.class, () -> NfcJsonConverter.jsonArrayToMessage(new JSArray("[{\"tnf\":8}]")));
    }

    @Test
    public void wrapsBytesAndRejectsNonNumericEntries() throws Exception {
        // Only the low 8 bits are kept, so 255 becomes -1, 256 becomes 0 and 300 becomes 44.
        assertArrayEquals(new byte[] {-1, 0, 44}, NfcJsonConverter.jsonArrayToBytes(new JSONArray("[255,256,300]")));
        assertEquals(0, NfcJsonConverter.jsonArrayToBytes(null).length);
        assertThrows(JSONException.class, () -> NfcJsonConverter.jsonArrayToBytes(new JSONArray("[\"x\"]")));
    }
}
