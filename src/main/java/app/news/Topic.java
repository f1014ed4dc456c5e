/*
 * Holds a topic's title, id and description, replacing a null id or description with an empty
 * string. TopicAdapter shows a topic whose id is empty without subscribe buttons and in the
 * primary color.
 */
package app.news;

public class Topic {
    public String title;
    public String id;
    public String description;

    public Topic(String title, String id, String description){
        this.title = title;
        this.id = id;
        if(this.id == null) {
            this.id = "";
        }
        this.description = description;
        if(this.description == null) {
            this.description = "";
        }

        AppUtils.extractDomain(this.id);
    }

    public Topic(String title, String id, String description, String iconUrl){
        this.title = title;
        this.id = id;
        if(this.id == null) {
            this.id = "";
        }
        this.description = description;
        if(this.description == null) {
            this.description = "";
        }

        AppUtils.extractDomain(this.id);
    }
}
