/*
 * Tests the media list a19_media and its image and video screens against the stub server under
 * Robolectric, with native graphics so bitmaps really encode and decode. Each test signs in a
 * fresh user, then opens the list for horse 12, passing HORSE_PK either as an int or as a String.
 * The pick helper presses an add button, answers the chooser with content from a registered Uri
 * and returns the upload Intent. An upload screen is then built from that Intent. After the
 * upload, a cancelled result sent back to the list makes it reload from the server, and clicking a
 * row opens the display screen.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** A horse's media: a19_media as the horse and farrier dashboards open it, a19_media_image, a19_media_video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void signIn() {
        // Every test starts from an empty server with a single user whose token is stored where
        // the app reads it.
        StubServer.reset();
        String token = Store.tokenFor(Store.addUser("rider@stable.test", "Hay-2026", null));
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("access_token", token).apply();
    }

    /** HORSE_PK as the callers put it: an int (a04_horse_dashboard) or a String (a04_horse_dashboard_farrier). */
    private static a19_media openMedia(Intent intent) {
        // setClass retargets the caller's Intent at a19_media and keeps its extras.
        a19_media media = Robolectric.buildActivity(a19_media.class, intent.setClass(RuntimeEnvironment.getApplication(), a19_media.class)).setup().get();
        // The adapter stays null until the first load returns.
        TestSupport.waitFor("the list", () -> media.listView.getAdapter() != null);
        return media;
    }

    /** Presses an add button, answers the picker with the content at a Uri, returns the upload screen's Intent. */
    private static IntentForResult pick(a19_media media, boolean video, byte[] content) {
        if (video) media.onAddVideo(null); else media.onAddImage(null);
        IntentForResult picker = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(video ? "video/*" : "image/*", picker.intent.getType());
        // The Uri only has to match the supplier registered on the next line.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + (video ? "video" : "image") + "%3A3");
        // The supplier makes a fresh stream on each call, so the app can open the content more
        // than once.
        shadowOf(media.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        shadowOf(media).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        IntentForResult upload = shadowOf(media).getNextStartedActivityForResult();
        assertEquals("UPLOAD", upload.intent.getStringExtra("TYPE"));
        assertEquals(uri.toString(), upload.intent.getStringExtra("IMAGEPATH"));
        // HORSEID is 12 whether HORSE_PK came in as int 12 or String "12", because the same helper
        // serves both kinds of test.
        assertEquals(12, upload.intent.getIntExtra("HORSEID", 0));
        return upload;
    }

    private static byte[] png() {
        // A 50 x 30 solid green bitmap encoded as PNG gives real image bytes for the upload.
        Bitmap picture = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void fill(Activity screen, String title, String description) {
        ((EditText) screen.findViewById(R.id.a19_txt_title)).setText(title);
        ((EditText) screen.findViewById(R.id.a19_txt_desc)).setText(description);
    }

    @Test
    public void imageIsUploadedListedAndShown() {
        a19_media media = openMedia(new Intent().putExtra("HORSE_PK", 12));
        assertEquals(0, media.listView.getAdapter().getCount());
        IntentForResult upload = pick(media, false, png());
        a19_media_image screen = Robolectric.buildActivity(a19_media_image.class, upload.intent).setup().get();
        fill(screen, "Show jumping", "First prize");
        screen.doUpload(null);
        // The upload screen finishes once the server accepts the upload.
        TestSupport.waitFor("the upload", screen::isFinishing);
        Map<String, Object> stored = Store.shared("Media").get(0);
        assertEquals(12L, stored.get("HorseID"));
        // Images are stored with Type "1"; the video test expects "0".
        assertEquals("1", stored.get("Type"));

        // A cancelled result is enough to make the list reload.
        shadowOf(media).receiveResult(upload.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor("the list to reload", () -> media.listView.getAdapter().getCount() == 1);
        // The list's types follow the server's Type values.
        assertEquals("1", media.types.get(0));
        media.listView.performItemClick(null, 0, 0);
        Intent display = shadowOf(media).getNextStartedActivity();
        assertEquals(a19_media_image.class.getName(), display.getComponent().getClassName());
        assertEquals("DISPLAY", display.getStringExtra("TYPE"));
        assertEquals("Show jumping", display.getStringExtra("TITLE"));

        a19_media_image shown = Robolectric.buildActivity(a19_media_image.class, display).setup().get();
        ImageView image = shown.findViewById(R.id.image_media);
        TestSupport.waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable);
        // The uploaded picture (under Robolectric, MediaStore's getBitmap gives a 100 x 100 one).
        byte[] uploaded = (byte[]) stored.get("Data");
        assertEquals(BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth(),
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void videoIsUploadedListedAndItsPageOpens() throws Exception {
        byte[] video = "a short video".getBytes();
        a19_media media = openMedia(new Intent().putExtra("HORSE_PK", "12"));
        IntentForResult upload = pick(media, true, video);
        // PA names a local file holding a byte-for-byte copy of the picked video.
        assertArrayEquals(video, Files.readAllBytes(new File(upload.intent.getStringExtra("PA")).toPath()));
        a19_media_video screen = Robolectric.buildActivity(a19_media_video.class, upload.intent).setup().get();
        fill(screen, "Lunging", "Trot on the left rein");
        screen.doUpload(null);
        TestSupport.waitFor("the upload", screen::isFinishing);
        assertEquals("0", Store.shared("Media").get(0).get("Type"));

        shadowOf(media).receiveResult(upload.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor("the list to reload", () -> media.listView.getAdapter().getCount() == 1);
        media.listView.performItemClick(null, 0, 0);
        Intent display = shadowOf(media).getNextStartedActivity();
        assertEquals(a19_media_video.class.getName(), display.getComponent().getClassName());
        a19_media_video shown = Robolectric.buildActivity(a19_media_video.class, display).setup().get();
        String page = shadowOf((WebView) shown.findViewById(R.id.video_webview)).getLastLoadedUrl();
        // The page URL is built from the ID the server gave the stored media.
        assertEquals("https://service.example/dashboard/video.php?id=" + Store.shared("Media").get(0).get("ID"), page);

        // What the WebView would load: the page, and the video it plays.
        OkHttpClient client = new OkHttpClient();
        String html = client.newCall(new Request.Builder().url(page).build()).execute().body().string();
        assertTrue(html.contains("<title>Lunging</title>"));
        // (?s) lets the dot match across newlines; the greedy leading .* means that, with several
        // source tags, the last one's src is kept.
        String source = html.replaceAll("(?s).*<source src=\"([^\"]+)\".*", "$1");
        // The server returns exactly the bytes that were uploaded.
        assertArrayEquals(video, client.newCall(new Request.Builder().url(source).build()).execute().body().bytes());
    }

    @Test
    public void uploadNeedsBothFieldsAndShowsTheServersRefusal() {
        a19_media media = openMedia(new Intent().putExtra("HORSE_PK", 12));
        a19_media_image screen = Robolectric.buildActivity(a19_media_image.class, pick(media, false, png()).intent).setup().get();
        // The empty description is caught on the phone, before any call to the server.
        fill(screen, "Show jumping", "");
        screen.doUpload(null);
        assertEquals("Please fill all fields!", DocumentsTest.message(ShadowDialog.getLatestDialog()));

        // Without a token the server refuses the upload with a message containing "denied".
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().remove("access_token").apply();
        fill(screen, "Show jumping", "First prize");
        screen.doUpload(null);
        TestSupport.waitFor("the refusal", () -> String.valueOf(DocumentsTest.message(ShadowDialog.getLatestDialog())).contains("denied"));
        // After a refusal the screen stays open, so the user can retry.
        assertFalse(screen.isFinishing());
        assertTrue(Store.shared("Media").isEmpty());
    }

    @Test
    public void imageThatCannotBeCopiedForTheUploadClosesWithAnError() throws Exception {
        a19_media media = openMedia(new Intent().putExtra("HORSE_PK", 12));
        IntentForResult upload = pick(media, false, png());
        File cache = RuntimeEnvironment.getApplication().getCacheDir(); // storage that takes no file
        try (Stream<Path> files = Files.walk(cache.toPath())) {
            // Files.walk lists each directory before its contents; reverse order deletes the
            // children first, so every directory is empty when its own turn comes.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        // createNewFile returns true only if the cache directory really is gone, leaving a plain
        // file in its place.
        assertTrue(cache.createNewFile());
        a19_media_image screen = Robolectric.buildActivity(a19_media_image.class, upload.intent).setup().get();
        // The error dialog is shown during setup, when the screen fails to copy the image.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the finish that the button posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** Whether the app's call to the upload host is under way (okhttp names its thread after it). */
    private static boolean uploading() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("OkHttp https://service.example/..."));
    }

    @Test
    public void refusalAfterTheUserLeftTheUploadShowsNothing() {
        a19_media media = openMedia(new Intent().putExtra("HORSE_PK", "12"));
        ActivityController<a19_media_video> screen = Robolectric.buildActivity(a19_media_video.class, pick(media, true, "a video".getBytes()).intent).setup();
        fill(screen.get(), "Lunging", "Trot on the left rein");
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().remove("access_token").apply();
        Dialog progress;
        synchronized (Store.class) { // the stand-in answers once the user has left
            screen.get().doUpload(null);
            progress = ShadowDialog.getLatestDialog();
            // Waits until the request thread exists, so the call is under way before the user
            // leaves.
            TestSupport.waitFor("the upload", MediaTest::uploading);
            progress.cancel(); // back closes the progress, back again the screen
            screen.get().onBackPressed();
            // The screen is destroyed while the lock is still held.
            screen.pause().stop().destroy();
        }
        // The thread ends once the refused call completes.
        TestSupport.waitFor("the refusal", () -> !uploading());
        shadowOf(Looper.getMainLooper()).idle();
        // No error dialog appears after the screen is gone; the latest dialog is still the
        // cancelled progress.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelledPickOpensNothing() {
        a19_media media = openMedia(new Intent().putExtra("HORSE_PK", "12"));
        media.onAddVideo(null);
        // The chooser is popped with getNextStartedActivity; after a cancelled pick, no upload
        // screen is started.
        shadowOf(media).receiveResult(shadowOf(media).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(media).getNextStartedActivity());
    }
}
