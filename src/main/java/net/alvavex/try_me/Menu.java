package net.alvavex.try_me;

/**
 * One entry of the drawer menu: the name MainActivity switches on, its icon and its title.
 */
public class Menu {

    private String name;
    private int iconId;
    private String title;

    public Menu(String name, int iconId, String title) {
        this.name = name;
        this.iconId = iconId;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }
}
