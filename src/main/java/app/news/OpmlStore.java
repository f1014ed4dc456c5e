/*
 * Reads and writes OPML documents under the app's files folder through the be.ceau.opml parser and
 * writer, with the user's own feed list kept in one fixed file in the opml folder. loadDocument
 * returns that list or, when it cannot be read, a default document with one titled outline;
 * saveDocument writes it back through writeDocument. buildDocument and appendFeed create new
 * documents from feed names and URLs or by adding an outline, leaving their inputs untouched.
 */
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

import be.ceau.opml.OpmlParser;
import be.ceau.opml.OpmlWriter;
import be.ceau.opml.entity.Body;
import be.ceau.opml.entity.Head;
import be.ceau.opml.entity.Opml;
import be.ceau.opml.entity.Outline;

public class OpmlStore {

    public static String OPML_FOLDER_NAME = "opml";

    public static File createExportFile(Context context) {
        try {
            // The name uses day, month, two-digit year, then hour on the 12-hour clock, minutes,
            // seconds and milliseconds; neither the file nor its folder is created here.
            String filename = "opml-"+new SimpleDateFormat("ddMMyy-hhmmss.SSS").format(new Date())+".xml";
            // Same folder as getOpmlFolder while OPML_FOLDER_NAME keeps its value opml.
            return new File(context.getFilesDir()+"/opml", filename);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File getFeedsFile(Context context) {
        return new File(context.getFilesDir(), OPML_FOLDER_NAME+"/my_rss_feeds.xml");
    }

    public static File getOpmlFolder(Context context) {
        return new File(context.getFilesDir(), OPML_FOLDER_NAME);
    }

    public static Opml loadDocument(Context context) {
        Opml document = readDocument(getFeedsFile(context));
        // A missing or unparsable file gives the default document, which is only returned and not
        // saved.
        if (document == null) {
            Head headData = new Head(context.getString(R.string.menu_my_feeds),
                    null,null,null,null,null,null,null
                    ,null,null,null,null,null);
            Map<String, String> outlineAttrs = new HashMap<>();
            outlineAttrs.put("title", context.getString(R.string.menu_my_feeds));
            outlineAttrs.put("text", context.getString(R.string.menu_my_feeds));
            // The default outline has a title and text but no xmlUrl.
            Outline outlineData = new Outline(outlineAttrs, new ArrayList<Outline>());
            ArrayList<Outline> list = new ArrayList<>();
            list.add(outlineData);
            Body body = new Body(list);
            document = new Opml("2.0", headData, body);
        }
        return document;
    }

    public static Opml readDocument(File file) {
        // Every failure, a missing file included, is printed and returns null; try-with-resources
        // closes the stream.
        try (FileInputStream stream = new FileInputStream(file)) {
            OpmlParser opmlParser = new OpmlParser();
            return opmlParser.parse(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The caller's stream is not closed here.
     */
    public static Opml parseStream(InputStream stream) {
        try {
            OpmlParser opmlParser = new OpmlParser();
            return opmlParser.parse(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean saveDocument(Context context, Opml document) {
        return writeDocument(getFeedsFile(context), document);
    }

    public static boolean writeDocument(File file, Opml document) {
        try {
            OpmlWriter opmlWriter = new OpmlWriter();
            // Serialising first means a writer error aborts before anything on disk changes.
            String content = opmlWriter.write(document);
            // creates the parent folders; the empty folder made at the file's own path is deleted below
            file.mkdirs();
            File newFile = new File(file.getPath() + ".new");
            try (Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8"))) {
                output.write(content);
            }
            // The existing file or the folder just made at its path is removed only once the new
            // file is written, so a failed write leaves the existing file intact.
            if (file.exists()) {
                file.delete();
            }
            // The result is that of the rename, so false also covers a failed rename.
            return newFile.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Opml buildDocument(String title, ArrayList<String> feedNames, ArrayList<String> feedUrls) {
        Head headData = new Head(title,
                null,null,null,null,null,null,null
                ,null,null,null,null,null);
        List<Outline> subOutlines = new ArrayList<>();
        // Names and URLs are paired by index; feedUrls needs at least as many entries as
        // feedNames, or get throws.
        for (int i=0; i<feedNames.size(); i++) {
            Map<String, String> outlineAttrs = new HashMap<>();
            outlineAttrs.put("title", feedNames.get(i));
            outlineAttrs.put("text", feedNames.get(i));
            outlineAttrs.put("xmlUrl", feedUrls.get(i));
            outlineAttrs.put("type", "rss");
            Outline outline = new Outline(outlineAttrs, new ArrayList<Outline>());
            subOutlines.add(outline);
        }
        Body body = new Body(subOutlines);
        return new Opml("2.0", headData, body);
    }

    public static Opml appendFeed(Opml document, Outline outline) {
        // Only the title of the old head is kept; the outline list is copied, so the input
        // document is left unchanged.
        Head headData = new Head(document.getHead().getTitle(),
                null,null,null,null,null,null,null
                ,null,null,null,null,null);
        List<Outline> list = new ArrayList<>(document.getBody().getOutlines());
        list.add(outline);
        Body body = new Body(list);
        return new Opml(document.getVersion(), headData, body);
    }
}
