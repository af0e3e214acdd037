/*
 * Drives the Thumbnailer plugin through the launched app. For a video whose frame and metadata are
 * served by Robolectric's retriever shadow, the answer is the video path plus ".jpg" and that file
 * is non-empty. An undecodable file, an empty path and an unknown action are each answered with an
 * error instead.
 */
package com.velsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The thumbnailer plugin writes a JPEG beside the video. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailerTest {

    @Test
    public void createVideoThumbnailWritesJpegBesideTheVideo() throws Exception {
        AppHarness harness = new AppHarness().launch();
        try {
            File video = new File(harness.app.getCacheDir(), "lap.mp4");
            // The file only has to exist; the frame and metadata the plugin gets are the ones
            // registered below for this path.
            Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            // The frame sits at 500000 microseconds, that is 500 ms into the 1000 ms duration set
            // below.
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, frame);
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, MediaMetadataRetriever.METADATA_KEY_DURATION};
            String[] values = {"320", "240", "0", "1000"};
            for (int i = 0; i < keys.length; i++) {
                ShadowMediaMetadataRetriever.addMetadata(video.getPath(), keys[i], values[i]);
            }

            // The arguments are a one-element JSON array holding the video path, and the string
            // message of the answer is the thumbnail path.
            AppHarness.Callback made = harness.call("Thumbnailer", "createVideoThumbnail", new JSONArray().put(video.getPath()).toString());
            assertEquals(video.getPath() + ".jpg", made.last().getStrMessage());
            assertTrue(new File(video.getPath() + ".jpg").length() > 0);

            // a video that cannot be decoded gives no thumbnail: an error, not the path of a missing file
            File broken = new File(harness.app.getCacheDir(), "broken.mp4");
            Files.write(broken.toPath(), new byte[] {1, 2, 3});
            // No frame is registered for this path, so there is nothing to write and the status
            // must be ERROR.
            AppHarness.Callback failed = harness.call("Thumbnailer", "createVideoThumbnail", new JSONArray().put(broken.getPath()).toString());
            assertEquals(PluginResult.Status.ERROR.ordinal(), failed.last().getStatus());

            // An empty path and an unknown action still get an answer, with these messages rather
            // than a thumbnail path.
            assertEquals("no url", harness.call("Thumbnailer", "createVideoThumbnail", "[\"\"]").last().getStrMessage());
            assertEquals("wrong action", harness.call("Thumbnailer", "createImageThumbnail", "[]").last().getStrMessage());
        } finally {
            harness.stop();
        }
    }
}
