/*
 * Builds and draws a pop-up menu tree with a fixed capacity of 20 items per level, and routes key
 * presses through it. Item types are -1 separator, 0 action, 1 check item, 2 submenu and 3 filled
 * bar. For a submenu item, itemChecked means "open". setFont and setIconSheet fill shared static
 * metrics and must run before addItem, which uses them to size items. The open submenu is drawn
 * over its parent and receives keys before the parent does. Menus grow upward from the y passed to
 * paint.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuBuilder {

    private int count;
    public int width;
    /**
     * Starts at 2 so the one-pixel border at top and bottom is counted before any item is added.
     */
    public int height = 2;
    public int selected;
    /**
     * Shared by every menu level; set once by setFont.
     */
    private static int itemHeight;
    private static int textOffsetY;
    private static int padding;
    private StringBuffer[] labels = new StringBuffer[20];
    private int[] itemIds = new int[20];
    private int[] itemWidths = new int[20];
    private int[] itemTypes = new int[20];
    private boolean[] itemChecked = new boolean[20];
    private boolean[] itemVisible = new boolean[20];
    private MenuBuilder[] subMenus = new MenuBuilder[20];
    private MenuBuilder parent;
    private static BitmapFont font;
    private static BitmapFont2 iconSheet;
    private static int checkIconFrame;
    private static int subMenuIconFrame;
    private static int checkIconHeight;
    private static int checkIconWidth;
    private static int subMenuIconHeight;
    private static int subMenuIconWidth;

    public static final void setFont(BitmapFont f) {
        font = f;
        // Example: ascent 10 gives itemHeight 15 and textOffsetY (15 - 10) / 2 = 2, which also
        // becomes the horizontal padding.
        itemHeight = 3 * f.ascent / 2;
        textOffsetY = (itemHeight - f.ascent) / 2;
        padding = textOffsetY;
    }

    /**
     * Caches both icon sizes up front so addItem and paint need not switch frames to measure.
     * glyphIndex is left on the submenu icon, so paint sets the frame before every draw.
     */
    public static final void setIconSheet(BitmapFont2 sheet, int check, int subMenu) {
        iconSheet = sheet;
        checkIconFrame = check;
        subMenuIconFrame = subMenu;
        iconSheet.glyphIndex = checkIconFrame;
        checkIconWidth = iconSheet.getWidth();
        checkIconHeight = iconSheet.getHeight();
        iconSheet.glyphIndex = subMenuIconFrame;
        subMenuIconWidth = iconSheet.getWidth();
        subMenuIconHeight = iconSheet.getHeight();
    }

    public MenuBuilder(MenuBuilder parent) {
        this.parent = parent;
    }

    public MenuBuilder() {
    }

    public final void setChecked(int index, boolean checked) {
        itemChecked[index] = checked;
    }

    /**
     * Appends at index count and makes it the selection. There is no bound check against the
     * 20-slot arrays. Width is text plus padding on both sides plus 2 border pixels, plus room for
     * the icon on check and submenu items. The menu width grows to its widest item.
     */
    public final void addItem(StringBuffer label, int id, int type) {
        labels[count] = label;
        itemIds[count] = id;
        itemTypes[count] = type;
        if (label != null) {
            itemWidths[count] = font.getStringWidth(label, true) + 2 * padding + 2;
        } else {
            itemWidths[count] = 0;
        }
        itemChecked[count] = false;
        itemVisible[count] = true;
        // A submenu item gets its own empty child menu, linked back to this one so the back key
        // can close it.
        if (type == 2) {
            subMenus[count] = new MenuBuilder(this);
            itemWidths[count] += padding + subMenuIconWidth;
        } else {
            subMenus[count] = null;
            if (type == 1) {
                itemWidths[count] += padding + checkIconWidth;
            }
        }
        // Separators take one pixel; every other type takes a full item row.
        if (type == -1) {
            ++height;
        } else {
            height += itemHeight;
        }
        selected = count;
        if (itemWidths[count] > width) {
            width = itemWidths[count];
        }
        ++count;
    }

    /**
     * Searches this level and then nested submenus, depth first, for the item whose id is
     * parentId, and adds to that item's child menu. The match must be a type 2 item, since its
     * subMenus entry is dereferenced. If nothing matches, nothing is added.
     */
    public final void add(int parentId, StringBuffer label, int id, int type) {
        for (int i = 0; i < count; ++i) {
            if (itemIds[i] == parentId) {
                subMenus[i].addItem(label, id, type);
                return;
            }
            if (itemTypes[i] == 2) {
                subMenus[i].add(parentId, label, id, type);
            }
        }
    }

    public final void setFlag(int id, boolean checked) {
        for (int i = 0; i < count; ++i) {
            if (itemIds[i] == id) {
                itemChecked[i] = checked;
            } else if (itemTypes[i] == 2) {
                subMenus[i].setFlag(id, checked);
            }
        }
    }

    /**
     * Returns the state of the item with this id at this level, ORed with any match found in
     * submenus. An unknown id gives false.
     */
    public final boolean isChecked(int id) {
        boolean checked = false;
        for (int i = 0; i < count; ++i) {
            if (itemIds[i] == id) {
                checked = itemChecked[i];
            } else if (itemTypes[i] == 2) {
                checked |= subMenus[i].isChecked(id);
            }
        }
        return checked;
    }

    /**
     * Keeps height in step with visibility; only a real change adds or removes a row. When the
     * selected item is hidden, the selection moves to the first visible item at this level.
     * Submenus are searched for the id as well.
     */
    public final void setEnabled(int id, boolean visible) {
        for (int i = 0; i < count; ++i) {
            if (itemIds[i] == id) {
                if (itemVisible[i] && !visible) {
                    height -= itemTypes[i] == -1 ? 1 : itemHeight;
                } else if (!itemVisible[i] && visible) {
                    height += itemTypes[i] == -1 ? 1 : itemHeight;
                }
                itemVisible[i] = visible;
                if (!visible && i == selected) {
                    selected = 0;
                    while (!itemVisible[selected]) {
                        ++selected;
                    }
                }
            } else if (itemTypes[i] == 2) {
                subMenus[i].setEnabled(id, visible);
            }
        }
    }

    /**
     * Skips hidden items and filled bars. At least one selectable item must exist, since the scan
     * has no upper bound.
     */
    public final void selectFirst() {
        selected = 0;
        while (!itemVisible[selected] || itemTypes[selected] == 3) {
            ++selected;
        }
    }

    /**
     * Closes every open submenu in the tree and resets each level's selection, so the menu reopens
     * at its first item.
     */
    public final void collapseAll() {
        for (int i = 0; i < count; ++i) {
            if (itemTypes[i] == 2) {
                itemChecked[i] = false;
                subMenus[i].collapseAll();
            }
        }
        selectFirst();
    }

    /**
     * (x, y) is the bottom-left corner; the frame spans y - height to y. Rows are laid out from
     * the top in item order. Only one open submenu is remembered, the last one found, and it is
     * painted after the loop so it sits on top.
     */
    public final void paint(int x, int y, Graphics graphics) {
        graphics.setColor(PokerScreen.colors[7]);
        graphics.drawRect(x, y - height, width - 1, height - 1);
        graphics.setColor(PokerScreen.colors[10]);
        graphics.fillRect(x + 1, y - height + 1, width - 2, height - 2);
        int offsetY = y - height + 1;
        int selectedSubMenu = -1;
        int subMenuY = 0;
        int subMenuX = 0;
        for (int i = 0; i < count; ++i) {
            if (itemVisible[i]) {
                if (itemTypes[i] == -1) {
                    graphics.setColor(PokerScreen.colors[7]);
                    graphics.drawLine(x, offsetY, x + width - 1, offsetY);
                    ++offsetY;
                } else {
                    if (i == selected) {
                        graphics.setColor(PokerScreen.colors[11]);
                        // The selection highlight is drawn first, so a filled bar drawn next still
                        // covers it.
                        graphics.fillRect(x + 1, offsetY, width - 2, itemHeight);
                    }
                    if (itemTypes[i] == 3) {
                        graphics.setColor(PokerScreen.colors[7]);
                        graphics.fillRect(x + 1, offsetY, width - 2, itemHeight);
                    } else if (itemTypes[i] == 1) {
                        if (itemChecked[i]) {
                            iconSheet.glyphIndex = checkIconFrame;
                            iconSheet.draw(x + width - padding - 1 - checkIconWidth, offsetY + (itemHeight - checkIconHeight) / 2, graphics);
                        }
                    } else if (itemTypes[i] == 2) {
                        iconSheet.glyphIndex = subMenuIconFrame;
                        iconSheet.draw(x + width - padding - 1 - subMenuIconWidth, offsetY + (itemHeight - subMenuIconHeight) / 2, graphics);
                        if (itemChecked[i]) {
                            selectedSubMenu = i;
                            // The child opens from just inside the right edge. It is shifted left
                            // if its right edge would pass x 128.
                            subMenuX = x + width - padding;
                            if (subMenuX + subMenus[i].width > 128) {
                                subMenuX = 128 - subMenus[i].width;
                            }
                            // Centres the child vertically on this row. Because y is its bottom
                            // edge, it is limited so it never extends below the parent's bottom.
                            subMenuY = offsetY + (itemHeight + subMenus[i].height) / 2;
                            if (subMenuY > y) {
                                subMenuY = y;
                            }
                        }
                    }
                    font.drawAligned(labels[i], true, x + padding, offsetY + textOffsetY, 0, graphics);
                    offsetY += itemHeight;
                }
            }
        }
        if (selectedSubMenu >= 0) {
            subMenus[selectedSubMenu].paint(subMenuX, subMenuY, graphics);
        }
    }

    /**
     * Returns -1 when nothing is chosen, an item id when an action or check item fires, and 1000
     * when a submenu closes. A key goes to the open submenu first, so only the deepest open level
     * reacts.
     */
    public final int handleKey(int key) {
        int result = -1;
        if (itemTypes[selected] == 2 && itemChecked[selected]) {
            result = subMenus[selected].handleKey(key);
        } else {
            switch (key) {
                case -5:
                case 53:
                    // An action item reports its id. Activate and right-arrow both break out of
                    // the switch to the toggle code below, so they also toggle check items and
                    // open submenus.
                    if (itemTypes[selected] == 0) {
                        result = itemIds[selected];
                        itemChecked[selected] = false;
                    }
                    break;
                case -4:
                case 54:
                    break;
                case -3:
                case 52:
                    // Closes this menu by clearing the parent's open flag on its selected item. At
                    // the root nothing happens and -1 is returned.
                    if (parent != null) {
                        parent.setChecked(parent.selected, false);
                        result = 1000;
                    }
                    return result;
                case -2:
                case 56: {
                    int newSelected = selected + 1;
                    // Moves to the next selectable item, skipping hidden items, separators and
                    // filled bars. At the last one the selection stays put instead of wrapping.
                    while (newSelected < count
                            && (!itemVisible[newSelected] || itemTypes[newSelected] == -1 || itemTypes[newSelected] == 3)) {
                        ++newSelected;
                    }
                    if (newSelected < count) {
                        selected = newSelected;
                    }
                    return result;
                }
                case -1:
                case 50: {
                    // Same as moving down, but toward index 0. It stops at the first selectable
                    // item.
                    int newSelected = selected - 1;
                    while (newSelected >= 0
                            && (!itemVisible[newSelected] || itemTypes[newSelected] == -1 || itemTypes[newSelected] == 3)) {
                        --newSelected;
                    }
                    if (newSelected >= 0) {
                        selected = newSelected;
                    }
                    return result;
                }
                default:
                    return result;
            }
            // Toggle a check item or open a submenu
            if (itemTypes[selected] == 1) {
                itemChecked[selected] = !itemChecked[selected];
                result = itemIds[selected];
            } else if (itemTypes[selected] == 2) {
                // Opening a submenu resets that submenu's selection to its first selectable item.
                itemChecked[selected] = true;
                subMenus[selected].selectFirst();
            }
        }
        return result;
    }

}
