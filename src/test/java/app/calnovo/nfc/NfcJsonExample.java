package app.calnovo.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.getcapacitor.JSArray;

// Does the Android side's part: hands the converter a discovered tag, then a write request.
public final class NfcJsonExample {
    public static void main(String[] args) throws Exception {
        NdefMessage message = new NdefMessage(
                NdefRecord.createTextRecord("en", "hello"),
                NdefRecord.createUri("https://example.com"));
        System.out.println("Tag: " + NfcJsonConverter.tagToJSObject(discoveredTag(message), message));

        JSArray records = new JSArray("[{\"tnf\": 1, \"type\": [84], \"payload\": [2, 101, 110, 104, 105]}]");
        NdefMessage toWrite = NfcJsonConverter.jsonArrayToMessage(records);
        System.out.println("Message to write: " + toWrite);
        System.out.println("Its records: " + NfcJsonConverter.messageToJSONArray(toWrite));
    }

    // A tag as Android hands one over on discovery: NfcA and Ndef, with the Ndef extras.
    static Tag discoveredTag(NdefMessage message) {
        Bundle ndefExtras = new Bundle();
        ndefExtras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndefExtras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        return Tag.createMockTag(new byte[] {4, (byte) 0xA1, 0x7F},
                new int[] {TagTechnology.NFC_A, TagTechnology.NDEF},
                new Bundle[] {new Bundle(), ndefExtras}, 0L);
    }
}
