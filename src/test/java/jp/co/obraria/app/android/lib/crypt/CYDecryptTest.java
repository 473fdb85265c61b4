package jp.co.obraria.app.android.lib.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CYDecryptTest {

    /** Both loaders the sound code calls give a prepared player on the file given. */
    @Test
    public void loadersGivePreparedPlayerOnTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bgm_01.ogg");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        String path = file.getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        CYDecrypt decrypt = new CYDecrypt();
        MediaPlayer withKey = decrypt.CYLoadMediaPlayFromEncryptedWithKey(path, "key\n");
        MediaPlayer plain = decrypt.CYLoadMediaPlayFromEncrypted(path);

        for (MediaPlayer mp : new MediaPlayer[] {withKey, plain}) {
            assertEquals(DataSource.toDataSource(path), shadowOf(mp).getDataSource());
            assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(mp).getState());
            mp.start();
            assertTrue(mp.isPlaying());
        }
    }
}
