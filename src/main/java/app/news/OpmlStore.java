package app.news;

import android.content.Context;

import com.talvaro.nrfb.newsback.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import b.a.a.e;
import b.a.a.h;
import b.a.a.j.a_2;
import b.a.a.j.b_2;
import b.a.a.j.c_2;
import b.a.a.j.d;

public class OpmlStore {

    public static String OPML_FOLDER_NAME = "opml";

    public static File createExportFile(Context context) {
        try {
            // hh is the 12-hour clock, so an export at 1 pm and one at 1 am on the same day differ
            // only by the other fields; the milliseconds keep names distinct in practice.
            String filename = "opml-"+new SimpleDateFormat("ddMMyy-hhmmss.SSS").format(new Date())+".xml";
            File file = new File(context.getFilesDir()+"/opml", filename);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File getFeedsFile(Context context) {
        File file = new File(context.getFilesDir(), OPML_FOLDER_NAME+"/my_rss_feeds.xml");
        return file;
    }

    public static File getOpmlFolder(Context context) {
        File folder = new File(context.getFilesDir(), OPML_FOLDER_NAME);
        return folder;
    }

    /**
     * When the feeds file cannot be read, a default document with one empty "my feeds" outline is
     * returned but not saved.
     */
    public static c_2 loadDocument(Context context) {
        c_2 document = readDocument(getFeedsFile(context));
        if (document == null) {
            b_2 headData = new b_2(context.getString(R.string.menu_my_feeds),
                    null,null,null,null,null,null,null
                    ,null,null,null,null,null);
            Map<String, String> outlineAttrs = new HashMap<>();
            outlineAttrs.put("title", context.getString(R.string.menu_my_feeds));
            outlineAttrs.put("text", context.getString(R.string.menu_my_feeds));
            d outlineData = new d(outlineAttrs, new ArrayList<d>());
            ArrayList<d> list = new ArrayList<>();
            list.add(outlineData);
            a_2 body = new a_2(list);
            document = new c_2("2.0", headData, body);
        }
        return document;
    }

    /**
     * Returns null on any failure, including a missing file.
     */
    public static c_2 readDocument(File file) {
        try {
            FileInputStream stream = new FileInputStream(file);
            e opmlParser = new e();
            c_2 document =  opmlParser.a(stream);
            return document;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static c_2 parseStream(InputStream stream) {
        try {
            e opmlParser = new e();
            c_2 document =  opmlParser.a(stream);
            return document;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean saveDocument(Context context, c_2 document) {
        return writeDocument(getFeedsFile(context), document);
    }

    /**
     * The document is serialized before the file is touched, so a serializer error leaves the
     * existing file intact.
     */
    public static boolean writeDocument(File file, c_2 document) {
        try {
            h opmlWriter = new h();
            String content = opmlWriter.a(document);
            // creates the parent folders; the empty folder made at the file's own path is deleted below
            file.mkdirs();
            // The existing file or the folder just made at its path is removed before writing,
            // otherwise FileOutputStream would fail on a directory.
            if (file.exists()) {
                file.delete();
            }
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            output.write(content);
            output.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * feedUrls must be at least as long as feedNames, or indexing throws.
     */
    public static c_2 buildDocument(String title, ArrayList<String> feedNames, ArrayList<String> feedUrls) {
        b_2 headData = new b_2(title,
                null,null,null,null,null,null,null
                ,null,null,null,null,null);
        List<d> subOutlines = new ArrayList<>();
        for (int i=0; i<feedNames.size(); i++) {
            Map<String, String> outlineAttrs = new HashMap<>();
            outlineAttrs.put("title", feedNames.get(i));
            outlineAttrs.put("text", feedNames.get(i));
            outlineAttrs.put("xmlUrl", feedUrls.get(i));
            outlineAttrs.put("type", "rss");
            d outline = new d(outlineAttrs, new ArrayList<d>());
            subOutlines.add(outline);
        }
        a_2 body = new a_2(subOutlines);
        c_2 feeds = new c_2("2.0", headData, body);
        return feeds;
    }

    /**
     * Returns a new document; the head keeps only the title, and other head fields are dropped.
     */
    public static c_2 appendFeed(c_2 document, d outline) {
        b_2 headData = new b_2(document.b().getTitle(),
                null,null,null,null,null,null,null
                ,null,null,null,null,null);
        List<d> list = new ArrayList<>(document.a().a());
        list.add(outline);
        a_2 body = new a_2(list);
        document = new c_2(document.c(), headData, body);
        return document;
    }
}
