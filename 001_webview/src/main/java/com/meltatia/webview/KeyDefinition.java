/*
 * Holds a key's label and priority plus either an index or a tag, depending on the constructor
 * used. Index defaults to 0 and tag stays null when not given, and no setters exist.
 */
package com.meltatia.webview;

public class KeyDefinition {

    private int index;
    private String label;
    private String tag;
    private int priority;

    public KeyDefinition(String label, int priority) {
        this.label = label;
        this.index = 0;
        this.priority = priority;
    }

    public KeyDefinition(String label, int priority, int index) {
        this.label = label;
        this.index = index;
        this.priority = priority;
    }

    public KeyDefinition(String label, int priority, String tag) {
        this.label = label;
        this.index = 0;
        this.priority = priority;
        this.tag = tag;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public String getTag() {
        return tag;
    }

    public int getPriority() {
        return priority;
    }
}
