// Stand-in for the app's backend (for runs and tests): a horse's documents and media, and the uploaded files.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Kept per horse, like readings, so every user who sees a horse sees them: documents in
 * Store.shared(DOCUMENTS) as {ID, HorseID (long), Description, FileName, ContentType, Data (byte[])},
 * media in Store.shared(MEDIA) as the same plus Title and Type ("0" video, "1" image, from the
 * uploaded file's content type). The bytes stay in memory and are served without a token at
 * FILES + ID + "/" + file name; a video's page is dashboard/video.php?id=ID.
 */
final class Media {
    private Media() {}

    static final String DOCUMENTS = "Documents";
    static final String MEDIA = "Media";
    static final String FILES = "https://app-backend.example/uploads/";

    static void register() {
        StubServer.route("/apiv2/GetDocuments.php", Media::getDocuments);
        StubServer.route("/apiv2/AddDocument.php", Media::addDocument);
        StubServer.route("/apiv2/RemoveDocument.php", Media::removeDocument);
        StubServer.route("/apiv2/GetMedia.php", Media::getMedia);
        StubServer.route("/apiv2/AddVideo.php", Media::addMedia);
        StubServer.route("/uploads/*", Media::file);
        StubServer.route("/dashboard/video.php", Media::videoPage);
    }

    /** Query ID (horse): JSON array of {ID, Description, DocumentPicture}, oldest first. */
    static Reply getDocuments(Exchange ex) {
        if (ex.user() == null) return Reply.unauthorized();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : ofHorse(DOCUMENTS, ex.query("ID"))) {
            out.add(Store.record("ID", d.get("ID"), "Description", d.get("Description"), "DocumentPicture", url(d)));
        }
        return Reply.ok(out);
    }

    /** Multipart HorseID, Description, userfile; replies the new document as GetDocuments lists it. */
    static Reply addDocument(Exchange ex) {
        Reply refused = refuseUpload(ex);
        if (refused != null) return refused;
        Map<String, Object> d = upload(ex.multipart());
        Store.shared(DOCUMENTS).add(d);
        return Reply.ok(Store.record("ID", d.get("ID"), "Description", d.get("Description"), "DocumentPicture", url(d)));
    }

    /** Form ID (document). */
    static Reply removeDocument(Exchange ex) {
        if (ex.user() == null) return Reply.unauthorized();
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        String id = String.valueOf(ex.form().get("ID"));
        boolean removed = Store.shared(DOCUMENTS).removeIf(d -> String.valueOf(d.get("ID")).equals(id));
        return removed ? Reply.empty(200) : Reply.text(404, "No document with ID " + id + ".");
    }

    /** Query ID (horse): JSON array of {Title, Type, Link}, oldest first; a video's Link is "/videos/ID". */
    static Reply getMedia(Exchange ex) {
        if (ex.user() == null) return Reply.unauthorized();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : ofHorse(MEDIA, ex.query("ID"))) out.add(mediaItem(m));
        return Reply.ok(out);
    }

    /** Multipart Title, Description, HorseID, userfile (an image or a video); replies the new item as GetMedia lists it. */
    static Reply addMedia(Exchange ex) {
        Reply refused = refuseUpload(ex);
        if (refused != null) return refused;
        Exchange.Multipart mp = ex.multipart();
        Map<String, Object> m = upload(mp);
        m.put("Title", str(mp.field("Title")));
        m.put("Type", String.valueOf(m.get("ContentType")).startsWith("video/") ? "0" : "1");
        Store.shared(MEDIA).add(m);
        return Reply.ok(mediaItem(m));
    }

    /** GET uploads/ID/name: the uploaded bytes of a document or a media item. */
    static Reply file(Exchange ex) {
        Map<String, Object> f = find(ex.pathRest().split("/")[0]);
        if (f == null) return Reply.notFound("No file " + ex.pathRest());
        return new Reply(200, (String) f.get("ContentType"), (byte[]) f.get("Data"));
    }

    /** Query id (a video's ID): a page playing the video. */
    static Reply videoPage(Exchange ex) {
        Map<String, Object> m = find(String.valueOf(ex.query("id")));
        if (m == null || !"0".equals(m.get("Type"))) return Reply.notFound("No video " + ex.query("id"));
        String html = "<!DOCTYPE html><html><head><title>" + escape(m.get("Title")) + "</title></head><body>"
                + "<video controls width=\"100%\"><source src=\"" + url(m) + "\" type=\"" + escape(m.get("ContentType"))
                + "\"></video><p>" + escape(m.get("Description")) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply refuseUpload(Exchange ex) {
        if (ex.user() == null) return Reply.unauthorized();
        if (!ex.method().equals("POST")) return Reply.methodNotAllowed("POST");
        if (!ex.contentType().startsWith("multipart/")) return Reply.text(400, "The request is invalid.");
        Exchange.Multipart mp = ex.multipart();
        if (horseId(mp.field("HorseID")) <= 0) return Reply.text(400, "The horse " + mp.field("HorseID") + " is not in the cloud.");
        Exchange.Part file = mp.file("userfile");
        if (file == null || file.data.length == 0) return Reply.text(400, "No file was uploaded.");
        return null;
    }

    private static Map<String, Object> upload(Exchange.Multipart mp) {
        Exchange.Part file = mp.file("userfile");
        return Store.record("ID", Store.nextId(), "HorseID", horseId(mp.field("HorseID")),
                "Description", str(mp.field("Description")), "FileName", file.filename,
                "ContentType", file.contentType == null ? "application/octet-stream" : file.contentType, "Data", file.data);
    }

    private static Map<String, Object> mediaItem(Map<String, Object> m) {
        return Store.record("Title", m.get("Title"), "Type", m.get("Type"),
                "Link", "0".equals(m.get("Type")) ? "/videos/" + m.get("ID") : url(m));
    }

    private static List<Map<String, Object>> ofHorse(String list, String horse) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : Store.shared(list)) if (r.get("HorseID").equals(horseId(horse))) found.add(r);
        return found;
    }

    private static Map<String, Object> find(String id) {
        for (String list : new String[] {DOCUMENTS, MEDIA}) {
            for (Map<String, Object> r : Store.shared(list)) if (String.valueOf(r.get("ID")).equals(id)) return r;
        }
        return null;
    }

    private static String url(Map<String, Object> r) {
        return FILES + r.get("ID") + "/" + URLEncoder.encode(String.valueOf(r.get("FileName")), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static long horseId(String s) {
        try { return Long.parseLong(String.valueOf(s).trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    private static String escape(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }
}
