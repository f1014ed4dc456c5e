/*
 * Holds one news source (name, URL, description, language and a flat list of Topic entries) built
 * either from a parsed OPML document or from an XML stream with newspaper and category tags. Both
 * constructors fill topics, then derive label through updateLabel and set sourceType. toOpml turns
 * the topics back into a flat OPML outline list, which saveToFile and saveToPath hand to
 * OpmlStore.writeDocument. Equality and hashing use the name plus the ordered topic ids, while
 * sorting uses order and then name.
 */
package app.news;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import be.ceau.opml.entity.Body;
import be.ceau.opml.entity.Head;
import be.ceau.opml.entity.Opml;
import be.ceau.opml.entity.Outline;

public class Newspaper implements Comparable<Newspaper> {
    /**
     * Primary sort key for compareTo; lower values sort first.
     */
    public int order = 0;
    public String name = "";
    public String url = "";
    public String path = "";
    public String language = "";
    public String description;
    /**
     * Holds one of the three status constants below; SubscriptionStore.updateNewspaperStatus sets
     * it from the stored topic ids.
     */
    public int subscriptionStatus = UNSUBSCRIBED;
    public int sourceType = 0;
    public String label = "";
    public String subtitle = "";
    public String region = "";
    public String location = "";

    /**
     * Topics in document order; sub-outlines of an OPML outline sit right after their parent in
     * this same flat list.
     */
    public ArrayList<Topic> topics = new ArrayList<>();

    /**
     * These values are stored in subscriptionStatus and switched on by the adapter;
     * SubscriptionStore.getSubscriptionStatus returns SUBSCRIBED or UNSUBSCRIBED.
     */
    static final int UNSUBSCRIBED = 0;
    static final int PARTIALLY_SUBSCRIBED = 1;
    static final int SUBSCRIBED = 2;

    /**
     * Writes to the path given at construction; path stays empty when the instance was built from
     * a stream.
     */
    public boolean saveToFile() {
        return OpmlStore.writeDocument(new File(path), toOpml());
    }

    public void updateLabel() {
        // The label is AppUtils.md5 applied to name, a colon and space, and description; for
        // example name Daily and description World news give the input Daily: World news.
        label = name +": "+description;
        label = AppUtils.md5(label);
    }

    /**
     * Builds from a parsed OPML document: the head title becomes the name, url is set to N/A and
     * description and language to empty strings.
     */
    public Newspaper(Opml opml, String path) {
        this.name = opml.getHead().getTitle();
        this.url = "N/A";
        this.description = "";
        this.language = "";
        this.path = path;
        for (Outline outline: opml.getBody().getOutlines()) {
            // A title falls back to the text attribute and then to Unknown; sub-outlines use the
            // same order.
            String title = outline.getAttribute("title");
            if (title == null) {
                title = outline.getAttribute("text");
            }
            if (title == null) {
                title = "Unknown";
            }
            String type = outline.getAttribute("type");
            String id = outline.getAttribute("xmlUrl");
            // Both the id and the page URL come from xmlUrl, which is null when the outline has
            // none.
            String pageUrl = id;
            Topic topic = new Topic(title, id, pageUrl, type);
            topics.add(topic);
            // Only one level of nesting is read; outlines below the sub-outlines are not visited.
            List<Outline> subList = outline.getSubElements();
            for (Outline subOutline: subList) {
                String subTitle = subOutline.getAttribute("title");
                if (subTitle == null) {
                    subTitle = subOutline.getAttribute("text");
                }
                if (subTitle == null) {
                    subTitle = "Unknown";
                }
                String subType = subOutline.getAttribute("type");
                String subId = subOutline.getAttribute("xmlUrl");
                String subPageUrl = subId;
                // Sub-topic titles carry a prefix of a space and a marker character, and toOpml
                // later writes these prefixed titles as they are.
                Topic subTopic = new Topic(" \u21E8" + subTitle, subId, subPageUrl, subType);
                topics.add(subTopic);
            }
        }
        updateLabel();
        sourceType = 3;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Reads the XML format: a newspaper tag gives the source fields and each category tag adds a
     * topic; other tags are skipped.
     */
    public Newspaper(InputStream stream) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(stream, null);

            int eventType;
            // The current event is read at the top and next() advances at the bottom, so the first
            // event the parser reports is handled too.
            while ((eventType = xmlPullParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagValue = xmlPullParser.getName();
                        if (tagValue.equals("newspaper")) {
                            name = xmlPullParser.getAttributeValue(null, "name");
                            url = xmlPullParser.getAttributeValue(null, "url");
                            AppUtils.extractDomain(url);
                            description = xmlPullParser.getAttributeValue(null, "description");
                            language = xmlPullParser.getAttributeValue(null, "language");
                        } else if (tagValue.equals("category")) {
                            String title = xmlPullParser.getAttributeValue(null, "name");
                            String id = xmlPullParser.getAttributeValue(null, "url");
                            String pageUrl = xmlPullParser.getAttributeValue(null, "pageurl");
                            // A missing pageurl attribute is stored as an empty string rather than
                            // null.
                            if (pageUrl == null) {
                                pageUrl = "";
                            }

                            // Java escape sequences in the name become characters; for example a
                            // backslash followed by n becomes a newline.
                            title = StringEscapeUtils.unescapeJava(title);

                            Topic topic = new Topic(title, id, pageUrl);
                            topics.add(topic);
                        }
                    }

                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        updateLabel();
        sourceType = 0;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public boolean isValid() {
        return !name.equals("") && !url.equals("") && topics.size()>0;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Newspaper other = (Newspaper) obj;
        // Names must match and topic ids must match one by one in the same order; titles and other
        // fields are ignored.
        if (!this.name.equals(other.name))
            return false;
        if (this.topics.size() != other.topics.size())
            return false;
        for (int i=0; i<this.topics.size(); i++) {
            if (!this.topics.get(i).id.equals(other.topics.get(i).id))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same fields as equals, so equal instances hash alike.
        result = prime * result + name.hashCode();
        if (topics != null) {
            for (int i = 0; i < topics.size(); i++) {
                result = prime * result + topics.get(i).id.hashCode();
            }
        }
        return result;
    }

    @Override
    public int compareTo(Newspaper another) {
        try {
            // Orders 1 and 3 give -2; with equal orders, names bbc and Abc give a positive result
            // because case is ignored.
            if (this.getOrder() != another.getOrder()) {
                return this.getOrder()-another.getOrder();
            } else {
                return this.name.compareToIgnoreCase(another.name);
            }
        } catch (Exception e) {
            // Any exception, such as a null name on either side, makes the two compare as equal.
            return 0;
        }
    }

    public Opml toOpml() {
        Head head = new Head(name,null,null,null,null,null,null,null
                ,null,null,null,null,null);
        List<Outline> subOutlines = new ArrayList<>();
        // Every topic becomes a top-level rss outline with its title as both title and text, so
        // sub-topics lose their nesting.
        for (int i=0; i<topics.size(); i++) {
            Map<String, String> outlineAttrs = new HashMap<>();
            outlineAttrs.put("title", topics.get(i).title);
            outlineAttrs.put("text", topics.get(i).title);
            outlineAttrs.put("xmlUrl", topics.get(i).id);
            outlineAttrs.put("type", "rss");
            Outline outline = new Outline(outlineAttrs, new ArrayList<Outline>());
            subOutlines.add(outline);
        }
        Body body = new Body(subOutlines);
        return new Opml("2.0", head, body);
    }

    public boolean saveToPath(String filePath) {
        return OpmlStore.writeDocument(new File(filePath), toOpml());
    }
}
