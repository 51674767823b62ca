package app.core.data.forum;

/**
 * One node of a module's forum tree; top-level forums have parentId "-1".
 */
public class Forum {
    public String id;
    public String name;
    public String parentId = "-1";
    public boolean isCategory;
    public boolean isNew;
}
