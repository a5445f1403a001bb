import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The battle panel: the message bar, the acting fighter's status box, the item bag list
 * (BattleScreen state 7), the skill list (state 10) and the shop grid with its quantity box
 * (states 12 and 13). BattleScreen reaches it through instance.
 */
public final class GameUi {
    /**
     * The one panel; the canvas makes it before GameWorld, whose BattleScreen keeps it.
     */
    static GameUi instance;
    /**
     * Height of the font the canvas draws text with. Text anchored at its bottom edge is moved
     * down by half of it, so it sits in the middle of its row.
     */
    static int fontHeight = Font.getDefaultFont().getHeight();
    /**
     * Milliseconds between two repeats of a held direction key in the open list. BattleScreen
     * sets 100 for the bag list and 250 for the shop grid; the canvas reads it.
     */
    static int waitTime = 100;
    // 软键文字：0 确定，1 返回
    private static final String[] softKeyLabels = {"确定", "返回"};
    // 状态名，按 Fighter.statusEffects 的行号：2 中毒，3 睡眠，4 昏迷，5 攻击提升，6 防御提升
    private static final String[] statusNames = {"", "", "毒", "睡", "晕", "攻", "防"};

    /**
     * Cursor and row count of the open list: the bag list or the shop grid.
     */
    byte menuIndex;
    /**
     * A byte, so a list holds at most 127 rows; a longer bag would wrap the count negative.
     */
    byte menuCount;
    /**
     * menuItems[row] is the index in GameWorld.bagItems of a bag list row.
     */
    byte[] menuItems;
    /**
     * The bag rows {count, kind, itemId} of the bag list, taken when it opens.
     */
    byte[][] bagRows;
    /**
     * The shop rows {1 when on sale, 0, itemId}, from setItems.
     */
    byte[][] menuRows;
    /**
     * Whether the row under the cursor of the bag list or the skill list can be used now.
     */
    boolean canUse;
    /**
     * Cursor and row count of the skill list; drawSkillList sets skillCount again from the fighter
     * on every draw.
     */
    byte skillCursor;
    byte skillCount;
    /**
     * The quantity box: amount 1–9, choice 0 is yes and 1 is no, confirmed is set by yes.
     */
    byte amount = 1;
    byte confirmChoice;
    boolean confirmed;

    /**
     * Ends the battle screen: the canvas switches to mode, and mode 15 reloads the map and puts
     * the player back where the battle began.
     */
    static void endBattle(byte mode) {
        DisplayMetrics.setMode(mode);
    }

    /**
     * Opens the bag list on GameWorld.bagItems: one row for each bag row, in bag order.
     */
    final void resetMenu() {
        menuCount = (byte) GameWorld.bagItems.size();
        menuItems = new byte[menuCount];
        bagRows = new byte[menuCount][];
        for (int i = 0; i < menuCount; i++) {
            menuItems[i] = (byte) i;
            // This is the bag's own row array, not a copy, so a count changed in the bag shows
            // here; rows added to or removed from the bag need resetMenu again.
            bagRows[i] = (byte[]) GameWorld.bagItems.elementAt(i);
        }
        canUse = false;
    }

    /**
     * Fills the shop grid with the item ids given. An id with no item record or no price is shown
     * but not on sale.
     */
    final void setItems(byte[] itemIds) {
        menuRows = new byte[itemIds.length][];
        for (int i = 0; i < itemIds.length; i++) {
            // The bounds check keeps a bad id from indexing GameWorld.items. Such a row gets 0 and
            // is drawn as "--" without any lookup.
            boolean onSale = itemIds[i] >= 0 && itemIds[i] < GameWorld.items.length
                    && GameWorld.items[itemIds[i]].price > 0;
            // Same layout as the bag rows {count, kind, itemId}, so the item id sits at index 2 in
            // both.
            menuRows[i] = new byte[]{(byte) (onSale ? 1 : 0), 0, itemIds[i]};
        }
        // menuIndex is left alone here; Shop.select sets it after this call.
        menuCount = (byte) itemIds.length;
    }

    /**
     * Queues text in the message bar at the top of the battle view for this frame.
     */
    final void showMessage(String text) {
        // The centre of the view in world coordinates: the camera corner plus half the view width.
        int x = GameMap.cameraX + GameMap.viewWidth / 2;
        int y = GameMap.cameraY + 8;
        // Two halves of image 39 meet at the centre: the plain one starts 48 pixels left of it,
        // the mirrored one (transform 1) starts at it.
        SpriteBank.queueImage(39, x - 48, y, 20, (byte) 0, 1500);
        SpriteBank.queueImage(39, x, y, 20, (byte) 1, 1500);
        // Depth 1501 keeps the text above the bar drawn at 1500. Anchor 17 is TOP|HCENTER.
        SpriteBank.queueOutlinedText((byte) 4, text, x, y + 3, 17, 0, 16777215, 1501);
    }

    /**
     * Draws the status box of fighter in the bottom 66 pixels above y: name, level and statuses,
     * rage, then the hp and mp bars with their values.
     */
    final void drawFighterStatus(Fighter fighter, int x, int y, int depth) {
        // Three rows 17 pixels apart: name at top, hp at top+17, mp at top+34.
        int top = y - 64;
        String text = fighter.name + " " + fighter.level + "级";
        // Rows 0 and 1 have no status name, so the scan starts at 2. A fighter with no status
        // table lists none.
        for (int i = 2; i < statusNames.length; i++) {
            if (fighter.statusEffects != null && fighter.statusEffects[i][0] > 0) {
                text += " " + statusNames[i];
            }
        }
        SpriteBank.queueOutlinedText((byte) 4, text, x + 10, top, 20, 0, 16763905, depth + 2);
        // Anchor 24 is TOP|RIGHT, so the rage text ends at x+230.
        SpriteBank.queueOutlinedText((byte) 4, "怒气" + fighter.rage, x + 230, top, 24, 0, 16737843, depth + 2);
        drawBar("气血", fighter.hp, fighter.maxHp, 1423104, x + 10, top + 17, depth);
        drawBar("灵力", fighter.mp, fighter.maxMp, 2121952, x + 10, top + 34, depth);
    }

    /**
     * A labelled 90-pixel bar filled in proportion to value of max, followed by "value/max".
     */
    private static void drawBar(String label, int value, int max, int color, int x, int y, int depth) {
        SpriteBank.queueOutlinedText((byte) 4, label, x, y, 20, 0, 16777215, depth + 2);
        SpriteBank.queueRect((byte) 1, x + 34, y + 4, 90, 8, true, 20, 3158064, depth + 1);
        // Skipping max 0 avoids a division by zero, and min caps the fill when value exceeds max.
        // For 30 of 120 hp the fill is 90*30/120 = 22 pixels.
        if (max > 0 && value > 0) {
            SpriteBank.queueRect((byte) 1, x + 34, y + 4, 90 * Math.min(value, max) / max, 8, true, 20, color, depth + 2);
        }
        SpriteBank.queueOutlinedText((byte) 4, value + "/" + max, x + 128, y, 20, 0, 16777215, depth + 2);
    }

    /**
     * Draws the skills of fighter three to a page, with the cost, a cursor, a scroll bar, the
     * description of the skill under the cursor and the fighter's mp. In battle a skill that
     * GameWorld.canUseSkill refuses on the player's turn is greyed out and canUse tells whether
     * the one under the cursor may be picked; outside battle every skill is listed plainly.
     */
    final void drawSkillList(Fighter fighter, int x, int y, int depth, boolean inBattle) {
        skillCount = (byte) (fighter.skills == null ? 0 : fighter.skills.length);
        canUse = false;
        if (skillCount == 0) {
            SpriteBank.queueOutlinedText((byte) 4, "没有法术", x + 88, y + 44, 17, 0, 16777215, depth);
        } else {
            // Pages of three: cursor 4 gives first 3, so rows 3 to 5 are drawn.
            int first = skillCursor / 3 * 3;
            for (int i = first; i < Math.min(skillCount, first + 3); i++) {
                SpriteInfo skill = GameWorld.skills[fighter.skills[i]];
                // Outside battle nothing is tested, and every row counts as usable.
                boolean usable = !inBattle || GameWorld.instance.canUseSkill(fighter, skill, false);
                if (i == skillCursor) {
                    canUse = usable;
                }
                // A skill with both costs shows only its mp cost.
                String cost = skill.mpCost > 0 ? "灵力" + skill.mpCost : skill.hpCost > 0 ? "气血" + skill.hpCost : "";
                // Anchor 36 is BOTTOM|LEFT, and adding half the font height centres the text in
                // its 22-pixel row. With a 16-pixel font, row 0 is at y+52 and row 1 at y+74.
                int rowY = y + 44 + fontHeight / 2 + (i - first) * 22;
                SpriteBank.queueOutlinedText((byte) 4, skill.name, x + 46, rowY, 36, 0,
                        usable ? 16763905 : 8421504, depth);
                SpriteBank.queueOutlinedText((byte) 4, cost, x + 150, rowY, 40, 0, usable ? 16777215 : 8421504, depth);
            }
            // One depth below the rows, so the text is drawn over the cursor.
            drawCursor(x, y, skillCursor, depth - 1);
            // skillCursor must be below skillCount here, or this index runs past fighter.skills.
            drawText(GameWorld.skills[fighter.skills[skillCursor]].label, x + 15, y + 110, depth);
            // With one skill, max is 0 and the thumb stays at the top.
            drawScrollBar(x + 155, y + 38, 20, 60, skillCursor, skillCount - 1, 10062, depth);
        }
        SpriteBank.queueOutlinedText((byte) 4, "灵力", x + 50, y + 173, 33, 0, 16763905, depth + 5);
        SpriteBank.queueOutlinedText((byte) 4, fighter.mp + "/" + fighter.maxMp, x + 80, y + 183, 36, 0, 16777215,
                depth + 1);
    }

    /**
     * The row cursor of the lists: two mirrored halves of image 46 around row index % 3.
     */
    private static void drawCursor(int x, int y, int index, int depth) {
        // index % 3 is the row on the page and matches rowY in the lists. The second copy is the
        // same 72 by 24 region, mirrored (transform 1).
        SpriteBank.queueImageRegion(46, x + 28, y + 34 + 22 * (index % 3), 0, 0, 72, 24, 20, (byte) 0, depth);
        SpriteBank.queueImageRegion(46, x + 75, y + 34 + 22 * (index % 3), 0, 0, 72, 24, 20, (byte) 1, depth);
    }

    /**
     * Draws the description of the item in row index of bag, up to three lines from (x, y).
     */
    static void drawItemDescription(int x, int y, Vector bag, int index, int depth) {
        // An index outside the bag, an empty bag included, draws nothing.
        if (index < 0 || index >= bag.size()) {
            return;
        }
        byte[] row = (byte[]) bag.elementAt(index);
        drawText(GameWorld.items[row[2]].description, x, y, depth);
    }

    /**
     * Queues text wrapped at 10 characters a line, at most three lines.
     */
    private static void drawText(String text, int x, int y, int depth) {
        if (text == null) {
            return;
        }
        String[] lines = DisplayMetrics.splitText(text, 10);
        // Lines past the third are dropped, so at most 30 characters show.
        for (int i = 0; i < lines.length && i < 3; i++) {
            SpriteBank.queueText((byte) 4, lines[i], x, y + i * (fontHeight + 2), 20, 16777215, depth);
        }
    }

    /**
     * A w by h scroll track with a thumb whose place shows index out of 0..max.
     */
    static void drawScrollBar(int x, int y, int w, int h, int index, int max, int color, int depth) {
        SpriteBank.queueRect((byte) 1, x, y, w, h, false, 20, color, depth);
        // The thumb shrinks with the entry count but never goes below 6 pixels. With h 60: 3
        // entries give 20, 20 entries give 60/20 = 3, raised to 6.
        int thumb = Math.max(6, h / (max + 1));
        // max 0 or less would divide by zero, so the thumb stays at the top. With h 60, thumb 20,
        // max 2 and index 1, the offset is 40*1/2 = 20.
        int offset = max <= 0 ? 0 : (h - thumb) * Math.min(index, max) / max;
        SpriteBank.queueRect((byte) 1, x, y + offset, w, thumb, true, 20, color, depth);
    }

    /**
     * The player's gold, bottom-left at (x, y).
     */
    static void drawMoney(int x, int y, int depth) {
        SpriteBank.queueOutlinedText((byte) 4, GameWorld.gold + "两", x, y, 36, 0, 16777215, depth);
    }

    /**
     * Soft key labels in the bottom corners: left and right index softKeyLabels, -1 draws none.
     * outlined draws them with a black outline so they read over the battle background.
     */
    static void drawSoftKeys(int left, int right, boolean outlined) {
        int x = GameMap.cameraX;
        int y = GameMap.cameraY + GameMap.viewHeight - 2;
        if (left >= 0) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT: the labels hug the two bottom
            // corners, 2 pixels in.
            drawLabel(softKeyLabels[left], x + 2, y, 36, outlined);
        }
        if (right >= 0) {
            drawLabel(softKeyLabels[right], x + GameMap.viewWidth - 2, y, 40, outlined);
        }
    }

    private static void drawLabel(String text, int x, int y, int anchor, boolean outlined) {
        if (outlined) {
            SpriteBank.queueOutlinedText((byte) 4, text, x, y, anchor, 0, 16775337, 2000);
        } else {
            SpriteBank.queueText((byte) 4, text, x, y, anchor, 16775337, 2000);
        }
    }

    /**
     * Draws the shop grid over the battle: the goods three to a page with their prices (red when
     * the gold does not reach one), the cursor, the description and count owned of the row under
     * it, a scroll bar and the gold.
     */
    final void drawItemGrid(int x, int y, byte[][] rows, int depth) {
        int bx = x + 32;
        int by = y + 58;
        SpriteBank.queueImage(211, bx, by, 20, (byte) 0, depth + 3);
        SpriteBank.queueImageRegion(35, bx + 69, by + 6, 0, 68, 37, 17, 20, (byte) 0, depth + 20);
        drawSoftKeys(0, 1, true);
        int first = menuIndex / 3 * 3;
        for (int i = first; i < Math.min(rows.length, first + 3); i++) {
            int rowY = by + 44 + fontHeight / 2 + (i - first) * 22;
            // Rows not on sale skip the item lookup; an id past GameWorld.items reaches no index
            // here.
            if (rows[i][0] == 0) {
                SpriteBank.queueOutlinedText((byte) 4, "--", bx + 46, rowY, 36, 0, 8421504, depth + 5);
                continue;
            }
            Equipment item = GameWorld.items[rows[i][2]];
            SpriteBank.queueOutlinedText((byte) 4, item.name, bx + 46, rowY, 36, 0, 16763905, depth + 5);
            SpriteBank.queueOutlinedText((byte) 4, item.price + "两", bx + 152, rowY, 40, 0,
                    GameWorld.gold >= item.price ? 16777215 : 16711680, depth + 5);
        }
        if (rows.length != 0) {
            drawCursor(bx, by, menuIndex, depth + 4);
            // The same guard as above: the description and count owned are read only for a row on
            // sale.
            if (rows[menuIndex][0] != 0) {
                drawText(GameWorld.items[rows[menuIndex][2]].description, bx + 15, by + 110, depth + 5);
                SpriteBank.queueOutlinedText((byte) 4, "拥有" + GameWorld.getBagCount(rows[menuIndex][2]), bx + 160,
                        by + 183, 40, 0, 16777215, depth + 5);
            }
            drawScrollBar(bx + 155, by + 38, 20, 60, menuIndex, rows.length - 1, 10062, depth + 5);
        }
        SpriteBank.queueOutlinedText((byte) 4, "金钱", bx + 50, by + 173, 33, 0, 16763905, depth + 10);
        drawMoney(bx + 80, by + 183, depth + 6);
    }

    /**
     * Draws the quantity box of the shop row under the cursor: name, amount, total price and
     * yes/no. Once yes has set confirmed, buys amount of it with gold and goes back to the grid.
     */
    final void drawConfirm(int x, int y, int depth) {
        // The row under the cursor must be on sale, since its id indexes GameWorld.items
        // unchecked.
        byte itemId = menuRows[menuIndex][2];
        Equipment item = GameWorld.items[itemId];
        // Yes is acted on at the next draw. Clearing confirmed first makes one yes buy once, and
        // the grid comes back even when the gold is short.
        if (confirmed) {
            confirmed = false;
            buy(itemId);
            GameWorld.instance.scene.setState((byte) 12);
            return;
        }
        int cx = x + GameMap.viewWidth / 2;
        int top = y + 110;
        DisplayMetrics.queueBox((short) 218, DisplayMetrics.backgroundId, cx - 70, top, 140, 100, 15062383, depth);
        SpriteBank.queueOutlinedText((byte) 4, "购买" + item.name, cx, top + 8, 17, 0, 16763905, depth + 1);
        SpriteBank.queueOutlinedText((byte) 4, "数量 " + amount, cx, top + 30, 17, 0, 16777215, depth + 1);
        // Total for the chosen amount: price 30 at amount 3 shows 90, in red if the gold is below
        // it.
        SpriteBank.queueOutlinedText((byte) 4, "共" + item.price * amount + "两", cx, top + 52, 17, 0,
                GameWorld.gold >= item.price * amount ? 16777215 : 16711680, depth + 1);
        SpriteBank.queueOutlinedText((byte) 4, "是", cx - 30, top + 76, 17, 0,
                confirmChoice == 0 ? 16763905 : 8421504, depth + 1);
        SpriteBank.queueOutlinedText((byte) 4, "否", cx + 30, top + 76, 17, 0,
                confirmChoice == 1 ? 16763905 : 8421504, depth + 1);
    }

    /**
     * Pays amount times the price of the item and adds it to GameWorld.bagItems, or says the gold
     * is short and changes nothing.
     */
    private void buy(byte itemId) {
        int cost = GameWorld.items[itemId].price * amount;
        // When the gold is short, neither gold nor bag is touched.
        if (GameWorld.gold < cost) {
            DisplayMetrics.showMessages(new String[]{"金钱不足"});
            return;
        }
        GameWorld.gold -= cost;
        // A row in the bag's {count, kind, itemId} layout, with kind 0 as in the shop rows.
        GameWorld.mergeIntoBag(new byte[]{amount, 0, itemId}, GameWorld.bagItems);
        DisplayMetrics.showMessages(new String[]{"得到" + GameWorld.items[itemId].name + "X" + amount});
    }
}
