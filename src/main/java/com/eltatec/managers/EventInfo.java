package com.eltatec.managers;

/**
 * A server event: its type, the title shown, an image (may be empty) and the page to open.
 */
public class EventInfo {
    private final String type;
    private final String title;
    private final String imageUrl;
    private final String url;

    public EventInfo(String type, String title, String imageUrl, String url) {
        this.type = type;
        this.title = title;
        this.imageUrl = imageUrl;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
