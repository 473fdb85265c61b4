/*
 * Adds two IAB entries with ApplicationLogManager and reads them back in two forms. The first is a
 * Base64 string of a JSON array of tag/log/timestamp objects; the second is the list of
 * ApplicationLog objects. Both must keep insertion order and give the same timestamp for the same
 * entry.
 */
package jp.co.obraria.android.lib.cylibrary.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLogManagerTest {

    @Test
    public void logIsKeptAndReadBackAsBase64() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationLogManager.addLog(context, "IAB", "application://inapp?item=1");
        ApplicationLogManager.addLog(context, "IAB", "purchase finished");

        String base64 = ApplicationLogManager.getAllLogsJsonStringBase64Encoded(context);
        // Decoded with NO_WRAP, and the bytes are read as UTF-8 before parsing as a JSON array.
        JSONArray logs = new JSONArray(new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8));
        // Exactly 2 assumes the log store starts empty in each test's fresh application.
        assertEquals(2, logs.length());
        assertEquals("IAB", logs.getJSONObject(0).getString("tag"));
        assertEquals("application://inapp?item=1", logs.getJSONObject(0).getString("log"));
        assertEquals("purchase finished", logs.getJSONObject(1).getString("log"));

        // The wrapper's list really holds ApplicationLog objects.
        List<ApplicationLog> list = ApplicationLogManager.getAllLogs(context);
        ApplicationLog last = list.get(1);
        assertEquals("purchase finished", last.getLog());
        // The JSON timestamp is read as a long, so the two views must agree on the same
        // millisecond value.
        assertEquals(logs.getJSONObject(1).getLong("timestamp"), last.getTimestamp());
    }
}
