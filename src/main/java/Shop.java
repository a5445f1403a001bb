/**
 * A shop that sells battle items for gold. open picks the shop type, loadGoods reads its goods
 * and those of every shop bought (purchases 46 to 49), select puts them in the battle panel's grid
 * with the cursor on one, and setMode shows the grid (BattleScreen state 12, where the quantity
 * box of state 13 buys them).
 */
public final class Shop {
    // 商店的商品（GameWorld.items 的序号），按类型：46 百货店，47 食材店，48 秘籍店，49 菜谱店；各店不重复
    private static final byte[][] goodsByType = {
            {0, 1, 3},
            {5, 6, 8, 9},
            {4, 7},
            {2}
    };
    int shopType;
    byte[] goods;
    int cursor;
    /**
     * 0 while closed; any other mode shows the goods in the battle's grid.
     */
    byte mode;

    /**
     * Opens the shop of the given type (46 to 49) with the cursor on its first goods.
     */
    final void open(int type) {
        shopType = type;
        cursor = 0;
    }

    /**
     * The goods of the shop type, and after them those of each other shop (46 to 49) whose
     * purchase is bought.
     */
    final void loadGoods(int type) {
        // type must be 46 to 49, or this index fails. For example, 47 gives row 1.
        goods = goodsByType[type - 46];
        for (int t = 46; t <= 49; t++) {
            if (t != type && !PaymentScreen.isAvailable(t)) {
                // Until a type is added, goods is the shared goodsByType row itself, so it must
                // never be written to. Added goods follow the shop's own, in type order 46 to 49.
                byte[] more = new byte[goods.length + goodsByType[t - 46].length];
                System.arraycopy(goods, 0, more, 0, goods.length);
                System.arraycopy(goodsByType[t - 46], 0, more, goods.length, goodsByType[t - 46].length);
                goods = more;
            }
        }
    }

    /**
     * Puts the goods in the battle panel's grid with the cursor on itemId (the first goods when
     * the shop does not sell it).
     */
    final void select(int itemId) {
        cursor = 0;
        // No break is needed: the shops share no ids, so at most one entry matches.
        for (int i = 0; i < goods.length; i++) {
            if (goods[i] == itemId) {
                cursor = i;
            }
        }
        GameUi.instance.setItems(goods);
        GameUi.instance.menuIndex = (byte) cursor;
    }

    /**
     * Sets the mode; an open mode turns the battle to the grid, as the battle's shop command does.
     */
    final void setMode(byte newMode) {
        mode = newMode;
        if (mode != 0) {
            // A slower key repeat (250 ms) for the grid.
            GameUi.waitTime = 250;
            GameWorld.instance.scene.setState((byte) 12);
        }
    }
}
