package com.renmeren.roseradio.data;

/**
 * One mode of a tab, as shown in the side mode menu: its name, id and whether it is selected.
 */
public class ModeItem {
    private String name;
    private Integer id;
    private boolean selected;
    private String next;

    public ModeItem() {
    }

    public ModeItem(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    /** The link of the next page, or null. */
    public String getNext() { return next; }
}
