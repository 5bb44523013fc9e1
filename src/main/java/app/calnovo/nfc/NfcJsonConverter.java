/*
 * Converts between Android NFC objects and JSON for a Capacitor bridge, with no state of its own.
 * For reading, tagToJSObject builds a map of the tag's id, tech list, NDEF capabilities and
 * message, using messageToJSONArray, recordToJSObject and byteArrayToJSONArray. For writing,
 * jsonArrayToMessage rebuilds an NdefMessage from record objects of the same shape, using
 * jsonArrayToBytes. Bytes travel as arrays of unsigned integers from 0 to 255, so output from one
 * path can be fed into the other.
 */
package app.calnovo.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONException;

final class NfcJsonConverter {
    private static final String TAG = "CapacitorNfcJson";

    private NfcJsonConverter() {}

    static JSObject tagToJSObject(Tag tag, NdefMessage message) {

        JSObject tagMap = new JSObject();

        // With a null tag the id and techTypes keys are left out, so the result can be an empty
        // object or hold only ndefMessage.
        if (tag != null) {
            tagMap.put("id", byteArrayToJSONArray(tag.getId()));
            tagMap.put("techTypes", techTypesToArray(tag.getTechList()));
        }

        Ndef ndef = null;

        if (tag != null) {
            ndef = Ndef.get(tag);
        }

        // Ndef.get returns null for tags without NDEF support, in which case type, maxSize,
        // isWritable and canMakeReadOnly are all absent.
        if (ndef != null) {
            tagMap.put("type", translateType(ndef.getType()));
            tagMap.put("maxSize", ndef.getMaxSize());
            tagMap.put("isWritable", ndef.isWritable());

            // canMakeReadOnly can throw a NullPointerException on some tags
            try {
                tagMap.put("canMakeReadOnly", ndef.canMakeReadOnly());
            } catch (NullPointerException ex) {
                // JSON null keeps the key present, so callers can tell an unknown answer from a
                // non-NDEF tag.
                tagMap.put("canMakeReadOnly", JSObject.NULL);
            }
        }

        if (message != null) {
            tagMap.put("ndefMessage", messageToJSONArray(message));
        }

        return tagMap;
    }

    // ndefMessage is an array of NdefRecord
    static JSONArray messageToJSONArray(NdefMessage message) {
        if (message == null)
            return null;

        JSArray records = new JSArray();

        for (NdefRecord record : message.getRecords()) {
            records.put(recordToJSObject(record));
        }

        return records;
    }

    static JSObject recordToJSObject(NdefRecord record) {
        JSObject recordMap = new JSObject();

        recordMap.put("tnf", record.getTnf());
        recordMap.put("type", byteArrayToJSONArray(record.getType()));
        recordMap.put("id", byteArrayToJSONArray(record.getId()));
        recordMap.put("payload", byteArrayToJSONArray(record.getPayload()));

        return recordMap;
    }

    static JSONArray byteArrayToJSONArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        JSArray json = new JSArray();
        for (byte b : bytes) {
            // Masking turns the signed Java byte into 0 to 255, so 0xFF is sent as 255 rather than
            // -1.
            json.put(b & 0xFF);
        }
        return json;
    }

    private static JSArray techTypesToArray(String[] strings) {
        // Unlike byteArrayToJSONArray, a null list yields an empty array rather than null.
        JSArray techTypes = new JSArray();
        if (strings != null) {
            for (String techType : strings) {
                techTypes.put(techType);
            }
        }

        return techTypes;
    }

    // maps Android NDEF type names to NFC Forum display names
    static String translateType(String type) {
        if (type == null)
            return null;

        switch (type) {
            case "org.nfcforum.ndef.type1":
                return "NFC Forum Type 1";
            case "org.nfcforum.ndef.type2":
                return "NFC Forum Type 2";
            case "org.nfcforum.ndef.type3":
                return "NFC Forum Type 3";
            case "org.nfcforum.ndef.type4":
                return "NFC Forum Type 4";
            default:
                // Any other type name is returned unchanged.
                return type;
        }
    }

    static NdefMessage jsonArrayToMessage(JSONArray records) throws JSONException {
        // NdefMessage needs at least one record, so empty input is reported here as a
        // JSONException.
        if (records == null || records.length() == 0) {
            throw new JSONException("records must be a non-empty array");
        }

        NdefRecord[] mappedRecords = new NdefRecord[records.length()];
        for (int i = 0; i < records.length(); i++) {
            JSObject recordJson = JSObject.fromJSONObject(records.getJSONObject(i));
            // getInteger gives null when tnf is missing or not an integer.
            Integer tnfValue = recordJson.getInteger("tnf");
            if (tnfValue == null) {
                throw new JSONException("Each record must include a tnf field.");
            }

            // shortValue truncates without checking; NdefRecord validates the tnf and throws
            // IllegalArgumentException, not JSONException, when it is out of range.
            short tnf = tnfValue.shortValue();
            // A missing type, id or payload becomes an empty array rather than null.
            byte[] type = jsonArrayToBytes(recordJson.optJSONArray("type"));
            byte[] id = jsonArrayToBytes(recordJson.optJSONArray("id"));
            byte[] payload = jsonArrayToBytes(recordJson.optJSONArray("payload"));

            mappedRecords[i] = new NdefRecord(tnf, type, id, payload);
        }

        return new NdefMessage(mappedRecords);
    }

    static byte[] jsonArrayToBytes(JSONArray json) throws JSONException {
        if (json == null) {
            return new byte[0];
        }

        byte[] bytes = new byte[json.length()];
        for (int i = 0; i < json.length(); i++) {
            // Only the low 8 bits are kept, so 255 becomes -1 and 300 becomes 44; getInt throws
            // JSONException for non-numeric entries.
            bytes[i] = (byte) (json.getInt(i) & 0xFF);
        }

        return bytes;
    }
}
