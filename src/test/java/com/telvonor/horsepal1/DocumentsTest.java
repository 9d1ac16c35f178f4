/*
 * Covers a horse's documents end to end: listing them in a01_tabelle, adding one with a picture
 * through a04_horse_document_add, and opening and deleting it in a04_horse_document. Screens are
 * built one by one from the intents they start. Results between them are handed back by the test,
 * since Robolectric starts no activity by itself. addDocument chains the add screen, the upload
 * and the list reload. Before each test the StubServer Store is reset and a fresh account's token
 * is put in the preferences.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;
import stubserver.StubServer;

/** A horse's documents: a01_tabelle 303 as a04_horse_dashboard opens it, a04_horse_document_add, a04_horse_document. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest {

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void signIn() {
        // Reset before adding the account, so every test starts with one user and no documents.
        StubServer.reset();
        String token = Store.tokenFor(Store.addUser("rider@stable.test", "Hay-2026", null));
        // apply makes the token visible in memory at once, before any screen is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("access_token", token).apply();
    }

    /** As a04_horse_dashboard.onHorseDocsClick starts it. */
    static a01_tabelle openDocuments(int horseId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), a01_tabelle.class);
        intent.putExtra("ID_TABELLA", 303);
        intent.putExtra("HORSE_ID", horseId);
        intent.putExtra("HORSE_NAME", "Star");
        // setup runs create, start and resume, which starts the list's load.
        return Robolectric.buildActivity(a01_tabelle.class, intent).setup().get();
    }

    static int rows(a01_tabelle list) {
        // Returns -1 while no adapter is set, so waiting for 0 means the empty list has loaded
        // rather than that loading has not begun.
        return list.listView.getAdapter() == null ? -1 : list.listView.getAdapter().getCount();
    }

    /** Add button, then the picker's answer: a gallery picture. */
    private static a04_horse_document_add pickForNewDocument(a01_tabelle list) {
        View add = list.findViewById(R.id.a01_btn_add_document);
        // The add button must be visible for this table; the test fails here otherwise.
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The request code equals the table id the list was opened with.
        assertEquals(303, started.requestCode);
        // Built from the started intent, so the add screen sees the same extras.
        a04_horse_document_add screen = Robolectric.buildActivity(a04_horse_document_add.class, started.intent).setup().get();

        // A 60 by 40 blue image encoded as PNG; NATIVE graphics mode makes encoding and decoding
        // real, so the width can be checked again after the app decodes it.
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier returns a new stream on each call, so the app can open the URI more than
        // once.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // The add screen starts the picker itself when created; the test answers that request with
        // RESULT_OK and the image URI as data.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        return screen;
    }

    /** Adds a document through the app and returns when the list shows it again. */
    static void addDocument(a01_tabelle list, String description) {
        // Read before adding, as the wait below counts exactly one more row.
        int before = rows(list);
        a04_horse_document_add screen = pickForNewDocument(list);
        ((EditText) screen.findViewById(R.id.a04_horse_document_add_txt_description)).setText(description);
        screen.onHorseSaveDocument(null);
        // isFinishing turns true only after a successful upload; the refusal test shows it stays
        // false otherwise.
        TestSupport.waitFor("the upload", screen::isFinishing);
        // The list reloads on any result, so RESULT_CANCELED with no data is enough here.
        shadowOf(list).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
        TestSupport.waitFor("the list to reload", () -> rows(list) == before + 1);
    }

    @Test
    public void addedDocumentIsListedWithItsPicture() {
        a01_tabelle list = openDocuments(12);
        TestSupport.waitFor("the empty list", () -> rows(list) == 0);
        // The title comes from the HORSE_NAME extra.
        assertEquals("Star", list.mTitle.getText().toString());

        addDocument(list, "Passport");

        Map<String, Object> stored = Store.shared("Documents").get(0);
        // The server keeps the horse id as a Long, so comparing with an int 12 would fail.
        assertEquals(12L, stored.get("HorseID"));
        assertEquals("Passport", stored.get("Description"));
        // Builds the first row straight from the adapter, outside any window.
        View row = list.listView.getAdapter().getView(0, null, list.listView);
        assertEquals("Passport", ((TextView) row.findViewById(R.id.r14_lbl_document_name)).getText().toString());
        ImageView picture = row.findViewById(R.id.r14_img_horse_document_picture);
        // The picture arrives asynchronously; its width of 60 shows it is the one picked.
        TestSupport.waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(60, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void documentOpensAndIsDeleted() {
        a01_tabelle list = openDocuments(12);
        TestSupport.waitFor("the empty list", () -> rows(list) == 0);
        addDocument(list, "Vaccinations");

        list.listView.performItemClick(null, 0, 0);
        IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        // The file id is passed as the server's ID turned into a string.
        assertEquals(String.valueOf(Store.shared("Documents").get(0).get("ID")), open.intent.getStringExtra("HORSE_DOCUMENT_FILE_ID"));
        assertEquals("Vaccinations", open.intent.getStringExtra("HORSE_DOCUMENT_TITLE"));
        a04_horse_document document = Robolectric.buildActivity(a04_horse_document.class, open.intent).setup().get();
        WebView web = document.findViewById(R.id.a04_web_horse_document_picture);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://app-backend.example/uploads/"));
        // The WebView loads the HORSE_DOCUMENT_URL extra unchanged, which points into the server's
        // uploads.
        assertEquals(open.intent.getStringExtra("HORSE_DOCUMENT_URL"), shadowOf(web).getLastLoadedUrl());

        // Delete first asks for confirmation; nothing is removed until the positive button is
        // clicked.
        document.onHorseDeleteDocument(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the delete", document::isFinishing);
        assertTrue(Store.shared("Documents").isEmpty());
        // As after adding, handing any result back makes the list reload.
        shadowOf(list).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor("the list to reload", () -> rows(list) == 0);
    }

    @Test
    public void serverRefusalsShowTheServersMessage() {
        // A horse not yet synced has server id 0: the upload is refused and the screen stays.
        a01_tabelle list = openDocuments(0);
        TestSupport.waitFor("the empty list", () -> rows(list) == 0);
        a04_horse_document_add screen = pickForNewDocument(list);
        screen.onHorseSaveDocument(null);
        // The server's text is shown in the dialog word for word.
        TestSupport.waitFor("the refusal", () -> "The horse 0 is not in the cloud.".equals(message(ShadowDialog.getLatestDialog())));
        assertFalse(screen.isFinishing());
        assertTrue(Store.shared("Documents").isEmpty());

        // Signed out: the list shows the server's refusal.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().remove("access_token").apply();
        a01_tabelle signedOut = openDocuments(12);
        // String.valueOf turns a missing message into "null", so contains never throws while
        // waiting.
        TestSupport.waitFor("the refusal", () -> String.valueOf(message(ShadowDialog.getLatestDialog())).contains("denied"));
        // No adapter is set after the refusal, so rows would report -1.
        assertEquals(null, signedOut.listView.getAdapter());
    }

    @Test
    public void cancelledPickClosesTheAddScreen() {
        a01_tabelle list = openDocuments(12);
        // Calls the add handler directly instead of clicking the button.
        list.onAddDocument(null);
        a04_horse_document_add screen = Robolectric.buildActivity(a04_horse_document_add.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // Cancelling the picker finishes the add screen at once, with no wait.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    static String message(Dialog dialog) {
        // Returns null when there is no dialog or it has no message view.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
