/*
 * Robolectric tests, through AppHost, of how feeds and articles are stored and ordered. They cover
 * the five-line items file and its reads by limit and category, merging and de-duplicating
 * articles, relative time strings, and the article text cache. They also cover subscription status
 * and lists, the history stack, newspapers parsed from the bundled format and from OPML, the
 * scheme swap, OPML documents, and feed order. Articles are dated relative to the fixed instant
 * NOW, so their ages are exact. Files and preferences go through the Robolectric application;
 * AppHost.leave clears the static feed list and served pages after each test.
 */
package app.news;

import static com.talvaro.nrfb.newsback.AppHost.app;
import static com.talvaro.nrfb.newsback.AppHost.paper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvaro.nrfb.newsback.AppHost;

import be.ceau.opml.entity.Opml;
import be.ceau.opml.entity.Outline;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

public class FeedRulesTest extends AppHost {

    /**
     * Milliseconds in a minute.
     */
    static final long MINUTE = 60000L;
    /**
     * A fixed reference instant passed in as "now", so relative times do not depend on the clock.
     */
    static final Date NOW = new Date(1780000000000L);

    /**
     * Dated minutesAgo before NOW; the two empty strings fill the fields between title and link.
     */
    static Article article(String title, String link, long minutesAgo, String source) {
        return new Article(title, "", "", link, new Date(NOW.getTime() - minutesAgo * MINUTE), source);
    }

    /**
     * Keeps list order, so equality checks also check the order.
     */
    static List<String> titles(List<Article> articles) {
        return articles.stream().map(a -> a.title).collect(Collectors.toList());
    }

    @Test
    public void itemsFileKeepsFiveLineRecordsReadsByLimitAndCategory() throws Exception {
        // Written in the app's files folder, which Robolectric provides.
        File file = new File(app().getFilesDir(), "test.rss");
        ArrayList<Article> items = new ArrayList<>(Arrays.asList(article("A & B", "http://h/a", 1, "feed1"),
                article("C", "http://h/c", 2, "feed2"), article("D", "http://h/d", 3, "feed1")));
        ArticleFiles.saveItems(app(), file, items);
        String[] lines = AppUtils.readTextFile(file).split("\n");
        // Three items at five lines each: a number, the title, the link, the date and the source,
        // as the appended records below show.
        assertEquals(15, lines.length);
        // The ampersand is stored as an entity and comes back as "A & B" when read.
        assertEquals(Arrays.asList("1", "A &amp; B", "http://h/a"), Arrays.asList(lines).subList(0, 3));

        // An empty category reads every record; "feed1" keeps only records whose fifth line
        // matches.
        assertEquals(Arrays.asList("A & B", "C", "D"), titles(FeedLoader.loadFromFile(file, "")));
        assertEquals(Arrays.asList("A & B", "D"), titles(FeedLoader.loadFromFile(file, "feed1")));
        // The limited read takes the first two records in file order.
        assertEquals(Arrays.asList("A & B", "C"), titles(FeedLoader.loadFromFileLimited(file, 2)));
        // The date of the "feed2" record survives the round trip unchanged.
        assertEquals(items.get(1).date, FeedLoader.loadFromFile(file, "feed2").get(0).date);

        // A bad date ends the reading; the records before it stay.
        try (FileWriter writer = new FileWriter(file, true)) {
            // Record 4 has an unparsable date and record 5 a valid one copied from lines[3].
            // Reading stops at record 4, so record 5 is not returned either and the count stays 3.
            writer.write("4\nE\nhttp://h/e\nnot a date\nfeed1\n5\nF\nhttp://h/f\n" + lines[3] + "\nfeed1\n");
        }
        assertEquals(3, FeedLoader.loadFromFile(file, "").size());
        // A missing file gives an empty list, not an exception.
        assertTrue(FeedLoader.loadFromFile(new File(app().getFilesDir(), "none"), "").isEmpty());
    }

    @Test
    public void futureDatesAreClampedToNow() {
        // Dated one day ahead of the real clock; the assertion expects the constructor to have
        // clamped it to now.
        Article future = new Article("F", "", "", "http://h/f", new Date(System.currentTimeMillis() + 86400000L), "s");
        assertFalse(future.date.after(new Date()));
    }

    @Test
    public void mergeDropsDuplicatesSortsNewestFirstAndLimits() {
        ArrayList<Article> cached = new ArrayList<>(Arrays.asList(article("Old", "http://h/1", 30, "f"), article("Mid", "http://h/2", 20, "f")));
        ArrayList<Article> fetched = new ArrayList<>(Arrays.asList(article("Mid again", "http://h/2", 20, "f"), article("New", "http://h/3", 10, "f")));
        ArrayList<Article> merged = FeedLoader.mergeLists(cached, fetched, 10);
        assertEquals(3, merged.size());
        assertEquals("New", merged.get(0).title);
        assertEquals("Old", merged.get(2).title);
        // A limit of 2 keeps the two newest; the middle title is taken from the first merge
        // because either copy of link 2 may be the one kept.
        assertEquals(Arrays.asList("New", merged.get(1).title), titles(FeedLoader.mergeLists(cached, fetched, 2)));

        // Same link with different titles and sources counts as a duplicate.
        ArrayList<Article> list = new ArrayList<>(Arrays.asList(article("A", "http://h/1", 1, "x"), article("B", "http://h/1", 2, "y")));
        assertEquals(1, FeedLoader.removeDuplicates(list).size());
        // Checks identity: with a null cached list the very same fetched list object comes back.
        assertTrue(FeedLoader.mergeLists(null, list, 1) == list);
    }

    @Test
    public void relativeTimeCoversNowMinutesHoursDaysAndDates() {
        // The strings must be loaded before any formatting.
        TimeStrings.loadStrings(app());
        // A date one minute in the future reads as "now".
        assertEquals("now", AppUtils.formatRelativeTime(app(), new Date(NOW.getTime() + MINUTE), NOW));
        assertEquals("5 minutes ago", AppUtils.formatRelativeTime(app(), new Date(NOW.getTime() - 5 * MINUTE), NOW));
        assertEquals("1 minute ago", AppUtils.formatRelativeTime(app(), new Date(NOW.getTime() - MINUTE), NOW));
        // 123 minutes splits into 2 hours and 3 minutes.
        assertEquals("2 hours 3 minutes ago", AppUtils.formatRelativeTime(app(), new Date(NOW.getTime() - 123 * MINUTE), NOW));
        // 47 hours is still "yesterday".
        assertEquals("yesterday", AppUtils.formatRelativeTime(app(), new Date(NOW.getTime() - 47 * 60 * MINUTE), NOW));
        assertEquals("3 days ago", AppUtils.formatRelativeTime(app(), new Date(NOW.getTime() - 3 * 24 * 60 * MINUTE), NOW));
        Date old = new Date(NOW.getTime() - 10 * 24 * 60 * MINUTE);
        // Ten days back falls through to the locale's short date format.
        assertEquals(android.text.format.DateFormat.getDateFormat(app()).format(old), AppUtils.formatRelativeTime(app(), old, NOW));
    }

    @Test
    public void articleTextCacheWritesReadsAndDropsUnlistedTexts() {
        // CRLF line ends and the blank line collapse: this text reads back as "Line one\nLine
        // two\n".
        ArticleFiles.writeCachedText(app(), "http://h/kept", "Line one\r\n\r\nLine two");
        ArticleFiles.writeCachedText(app(), "http://h/gone", "Text");
        // Whitespace-only text is not kept in the cache.
        ArticleFiles.writeCachedText(app(), "http://h/empty", "  ");
        assertEquals("Line one\nLine two\n", ArticleFiles.readCachedText(app(), "http://h/kept"));
        assertFalse(ArticleFiles.hasCachedText(app(), "http://h/empty"));
        // The items file now lists only the kept link, so removeUnusedCache drops the text of
        // every other link.
        ArticleFiles.saveItems(app(), ArticleFiles.getItemsFile(app()), new ArrayList<>(Arrays.asList(article("K", "http://h/kept", 1, "f"))));
        ArticleFiles.removeUnusedCache(app());
        assertTrue(ArticleFiles.hasCachedText(app(), "http://h/kept"));
        assertFalse(ArticleFiles.hasCachedText(app(), "http://h/gone"));
    }

    @Test
    public void newspaperStatusCountsFeedsNotHeadings() {
        // The bundled format puts the "Sections" heading at topics index 0, so the two feeds are
        // topics 1 and 2.
        Newspaper paper = paper("P", "One", "http://h/1", "Two", "http://h/2");
        SubscriptionStore.updateNewspaperStatus(app(), paper);
        assertEquals(Newspaper.UNSUBSCRIBED, paper.subscriptionStatus);
        // Subscribing one of the two feeds is expected to give partial status; the heading does
        // not count.
        SubscriptionStore.subscribeCategory(app(), paper.topics.get(1));
        SubscriptionStore.updateNewspaperStatus(app(), paper);
        assertEquals(Newspaper.PARTIALLY_SUBSCRIBED, paper.subscriptionStatus);
        SubscriptionStore.subscribeNewspaper(app(), paper);
        SubscriptionStore.updateNewspaperStatus(app(), paper);
        assertEquals(Newspaper.SUBSCRIBED, paper.subscriptionStatus);
        // After subscribing the whole paper, the second feed's URL is expected to report status 2.
        assertEquals(2, SubscriptionStore.getSubscriptionStatus(app(), "http://h/2"));
    }

    @Test
    public void subscriptionListMergesInOrderRemovesAndWrites() {
        // The second merge appends only "c": "a" is already present, so the order stays b, a, c.
        SubscriptionStore.mergeList(app(), new ArrayList<>(Arrays.asList("b", "a")));
        SubscriptionStore.mergeList(app(), new ArrayList<>(Arrays.asList("a", "c")));
        assertEquals(Arrays.asList("b", "a", "c"), SubscriptionStore.readList(app()));
        // Removing "x", which is not in the list, is ignored.
        SubscriptionStore.removeList(app(), new ArrayList<>(Arrays.asList("a", "x")));
        assertEquals(Arrays.asList("b", "c"), SubscriptionStore.readList(app()));
        // writeList keeps duplicates exactly as given.
        SubscriptionStore.writeList(app(), new ArrayList<>(Arrays.asList("z", "z")));
        assertEquals(Arrays.asList("z", "z"), SubscriptionStore.readList(app()));
    }

    @Test
    public void historyPushSkipsRepeatsAndPopGoesBackOneEntry() {
        // The stack is static and outlives tests; this test does not call prepare, so it clears
        // the stack itself.
        HistoryStack.items.clear();
        HistoryStack.push(new HistoryEntry(6));
        HistoryStack.push(new HistoryEntry(6));
        HistoryStack.push(new HistoryEntry(1, "paper"));
        HistoryStack.push(new HistoryEntry(1, "paper"));
        HistoryStack.push(new HistoryEntry(2, "paper", 1));
        HistoryStack.push(new HistoryEntry(2, "paper", 2));
        HistoryStack.push(new HistoryEntry(9));
        // Seven pushes, two of them exact repeats, and two type-2 entries that differ only in
        // their last argument, are expected to leave four entries.
        assertEquals(4, HistoryStack.size());
        HistoryStack.removeCurrent();
        assertEquals(4, HistoryStack.size());
        assertEquals(1, HistoryStack.pop().index);
        assertEquals(1, HistoryStack.pop().type);
        assertEquals(6, HistoryStack.pop().type);
        assertTrue(HistoryStack.isEmptyOrSingle());
        assertEquals(null, HistoryStack.pop());
        assertEquals(0, HistoryStack.size());
    }

    @Test
    public void newspapersParseTheBundledFormatAndOpml() throws Exception {
        // The Java literal holds a backslash-u escape as plain text, and the parser is expected to
        // turn it into ö.
        Newspaper bundled = paper("P", "W\\u00f6rld", "http://h/w");
        assertTrue(bundled.isValid());
        assertEquals("Wörld", bundled.topics.get(1).title);
        // The heading was written with url="", so its id is empty.
        assertEquals("", bundled.topics.get(0).id);
        // A newspaper with no category is not valid.
        assertFalse(new Newspaper(new ByteArrayInputStream("<newspaper name=\"N\" url=\"u\"/>".getBytes(StandardCharsets.UTF_8))).isValid());

        String opml = "<opml version=\"2.0\"><head><title>Mine</title></head><body>"
                + "<outline text=\"Group\"><outline title=\"Child\" xmlUrl=\"http://h/c\"/><outline xmlUrl=\"http://h/d\"/></outline>"
                + "<outline text=\"Top\" xmlUrl=\"http://h/t\"/></body></opml>";
        // The group outline has no xmlUrl and becomes a heading with an empty id. Its children get
        // an arrow prefix, and the child without a title or text becomes "Unknown".
        Newspaper mine = new Newspaper(OpmlStore.parseStream(new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8))), "/p");
        List<String> names = new ArrayList<>();
        for (Topic t : mine.topics) {
            names.add(t.title + "=" + t.id);
        }
        assertEquals(Arrays.asList("Group=", " \u21E8Child=http://h/c", " \u21E8Unknown=http://h/d", "Top=http://h/t"), names);
        assertEquals("Mine", mine.name);
        // A newspaper built from OPML is expected to have sourceType 3.
        assertEquals(3, mine.sourceType);
    }

    @Test
    public void schemeSwapChangesOnlyTheScheme() {
        // Only the leading scheme changes; the "http-" and "https-" inside the path stay as they
        // are.
        assertEquals("https://h/http-news/feed", AppUtils.toHttps("http://h/http-news/feed"));
        assertEquals("http://h/https-news/feed", AppUtils.toHttps("https://h/https-news/feed"));
    }

    @Test
    public void opmlDocumentsWriteReadBackAndAppend() {
        // With no saved document, the default title "my feeds" is expected.
        assertEquals("my feeds", OpmlStore.loadDocument(app()).getHead().getTitle());
        Opml document = OpmlStore.buildDocument("Mine", new ArrayList<>(Arrays.asList("A")), new ArrayList<>(Arrays.asList("http://h/a")));
        Map<String, String> attributes = new HashMap<>();
        attributes.put("text", "B");
        attributes.put("xmlUrl", "http://h/b");
        // The new outline comes after the existing one, as read back at index 1.
        document = OpmlStore.appendFeed(document, new Outline(attributes, new ArrayList<Outline>()));
        // Saved to, and then read back from, the file that getFeedsFile names.
        assertTrue(OpmlStore.saveDocument(app(), document));
        Opml read = OpmlStore.readDocument(OpmlStore.getFeedsFile(app()));
        assertEquals("Mine", read.getHead().getTitle());
        assertEquals("http://h/a", read.getBody().getOutlines().get(0).getAttribute("xmlUrl"));
        assertEquals("B", read.getBody().getOutlines().get(1).getAttribute("text"));
        // A missing file reads as null.
        assertEquals(null, OpmlStore.readDocument(new File(app().getFilesDir(), "none.xml")));
    }

    /**
     * Writes a one-feed OPML file named after the title into the OPML folder and builds a
     * newspaper from it; its label is the key of the order preferences.
     */
    static Newspaper stored(String title) {
        File file = new File(OpmlStore.getOpmlFolder(app()), title + ".xml");
        OpmlStore.writeDocument(file, OpmlStore.buildDocument(title, new ArrayList<>(Arrays.asList("x")), new ArrayList<>(Arrays.asList("http://h/" + title))));
        return new Newspaper(OpmlStore.readDocument(file), file.getAbsolutePath());
    }

    @Test
    public void feedOrderFollowsTheStoredOrderAndMoveToTop() {
        String alpha = stored("Alpha").label;
        String beta = stored("Beta").label;
        // Stored orders: Beta 0, Alpha 1.
        app().getSharedPreferences("newsback_order", 0).edit().putInt(beta, 0).putInt(alpha, 1).commit();
        FeedManager.reload(app(), true);
        // Equal orders fall back to the name.
        assertEquals(Arrays.asList("Beta", "Google News", "Alpha"), names(FeedManager.feeds));
        // Position 2 is Alpha; moving it to the top is expected to store order 0 for its label.
        FeedManager.moveToTop(app(), 2);
        assertEquals(Arrays.asList("Alpha", "Beta", "Google News"), names(FeedManager.feeds));
        assertEquals(0, app().getSharedPreferences("newsback_order", 0).getInt(alpha, -1));
        // A full reload from storage keeps the moved order.
        FeedManager.reload(app(), true);
        assertEquals(Arrays.asList("Alpha", "Beta", "Google News"), names(FeedManager.feeds));
    }

    static List<String> names(List<Newspaper> papers) {
        return papers.stream().map(n -> n.name).collect(Collectors.toList());
    }

    @Test
    public void unusedLinksAreDroppedFromTheSubscriptions() {
        FeedManager.feeds = new ArrayList<>(Arrays.asList(paper("A", "x", "http://h/a")));
        SubscriptionStore.writeList(app(), new ArrayList<>(Arrays.asList("http://h/gone", "http://h/a")));
        FeedManager.removeUnusedLinks(app());
        assertEquals(Arrays.asList("http://h/a"), SubscriptionStore.readList(app()));
    }
}
