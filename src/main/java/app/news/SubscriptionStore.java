/*
 * Keeps the subscribed topic ids as a plain text file in the app's files folder, one id per line.
 * readList loads it, and the subscribe and unsubscribe helpers gather topic ids and hand them to
 * mergeList or removeList, which rewrite the file through a temporary .new file.
 * updateNewspaperStatus and getSubscriptionStatus compare topic ids against the loaded list to
 * derive the status constants of Newspaper.
 */
package app.news;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

public class SubscriptionStore {

    public static String LIST_FILE_NAME = "auto-update.lst";

    /**
     * Returns the ids in file order, or an empty list when the file is missing.
     */
    public static ArrayList<String> readList(Context context) {
        ArrayList<String> list = new ArrayList<>();

        File file = getListFile(context);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String line = br.readLine();
                // Reading stops at the end or at the first blank or whitespace-only line, so
                // entries after a blank line are ignored; kept lines are not trimmed.
                while (line != null && !line.trim().equals("")) {
                    list.add(line);
                    line = br.readLine();
                }
                br.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void updateNewspaperStatus(Context context, Newspaper newspaper) {
        ArrayList<String> list = readList(context);
        int subscribeCount = 0;
        int urlCount = 0;
        // Only topics with a non-empty id count; for example 4 topics, 3 with ids and 2 of those
        // stored give PARTIALLY_SUBSCRIBED.
        for (Topic t : newspaper.topics) {
            if (!t.id.equals("")) {
                urlCount += 1;
                if (list.contains(t.id)) {
                    subscribeCount += 1;
                }
            }
        }
        // A newspaper with no counted topics also gets UNSUBSCRIBED, since the subscribed count is
        // then zero.
        if (subscribeCount == 0) {
            newspaper.subscriptionStatus = Newspaper.UNSUBSCRIBED;
        } else if (subscribeCount == urlCount) {
            newspaper.subscriptionStatus = Newspaper.SUBSCRIBED;
        } else {
            newspaper.subscriptionStatus = Newspaper.PARTIALLY_SUBSCRIBED;
        }
    }

    public static void unsubscribeCategory(Context context, Topic topic) {
        ArrayList<String> list = new ArrayList<>();
        list.add(topic.id);
        removeList(context, list);
    }

    /**
     * Removes each non-empty topic id of the newspaper, whichever other newspapers also list that
     * id.
     */
    public static void unsubscribeNewspaper(Context context, Newspaper newspaper) {
        ArrayList<String> list = new ArrayList<>();
        for (Topic t : newspaper.topics) {
            if (!t.id.equals("")) {
                list.add(t.id);
            }
        }
        removeList(context, list);
    }

    public static void subscribeNewspaper(Context context, Newspaper newspaper) {
        ArrayList<String> list = new ArrayList<>();
        for (Topic t : newspaper.topics) {
            if (!t.id.equals("")) {
                list.add(t.id);
            }
        }
        mergeList(context, list);
    }

    public static void subscribeUrl(Context context, String topicId) {
        ArrayList<String> list = new ArrayList<>();
        list.add(topicId);
        mergeList(context, list);
    }

    public static void subscribeCategory(Context context, Topic topic) {
        ArrayList<String> list = new ArrayList<>();
        list.add(topic.id);
        mergeList(context, list);
    }

    /**
     * New ids are appended after the existing ones in their given order, and an id already stored
     * or repeated in the input is added once; for example stored a, b and input b, c, c give a, b,
     * c.
     */
    public static void mergeList(Context context, ArrayList<String> list) {
        ArrayList<String> existingList = readList(context);
        for (String s: list) {
            if (!existingList.contains(s)) {
                existingList.add(s);
            }
        }
        Iterator<String> it = existingList.iterator();
        String line = "";
        while (it.hasNext()) {
            line += it.next()+"\n";
        }

        File file = getListFile(context);
        // The list is written to a new file that then replaces the old one, so a failed write
        // leaves the stored list as it was.
        File newFile = new File(file.getPath() + ".new");
        try {
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8"));
            output.write(line);
            output.close();
            file.delete();
            newFile.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole stored list with the given one, order and duplicates included, with no
     * merge.
     */
    public static void writeList(Context context, ArrayList<String> list) {

        Iterator<String> it = list.iterator();
        String line = "";
        while (it.hasNext()) {
            line += it.next()+"\n";
        }

        File file = getListFile(context);
        File newFile = new File(file.getPath() + ".new");
        try {
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8"));
            output.write(line);
            output.close();
            file.delete();
            newFile.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored line found in the list is dropped and the rest keep their order; for example
     * stored a, b, c minus b writes a and c. Removing all ids writes an empty file, which readList
     * reads as an empty list.
     */
    public static void removeList(Context context, ArrayList<String> list) {
        ArrayList<String> existingList = readList(context);
        String line = "";
        for (String s: existingList) {
            if (!list.contains(s)) {
                line += s+"\n";
            }
        }

        File file = getListFile(context);
        File newFile = new File(file.getPath() + ".new");
        try {
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8"));
            output.write(line);
            output.close();
            file.delete();
            newFile.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns Newspaper.SUBSCRIBED or UNSUBSCRIBED; a single topic is never partial.
     */
    public static int getSubscriptionStatus(Context context, String topicId) {
        ArrayList<String> list = readList(context);
        if (list.contains(topicId)) {
            return Newspaper.SUBSCRIBED;
        } else {
            return Newspaper.UNSUBSCRIBED;
        }
    }

    public static File getListFile(Context context) {
        // The list file sits directly in the files folder, not in the opml folder.
        return new File(context.getFilesDir()+"/"+LIST_FILE_NAME);
    }
}
