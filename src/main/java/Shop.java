/**
 * A shop that sells battle items for gold. open picks the shop type, loadGoods reads its goods,
 * select puts them in the battle panel's grid with the cursor on one, and setMode shows the grid
 * (BattleScreen state 12, where the quantity box of state 13 buys them).
 */
public final class Shop {
    // 商店的商品（GameWorld.items 的序号），按类型：46 百货店，47 食材店，48 秘籍店，49 菜谱店
    private static final byte[][] goodsByType = {
            {0, 1, 2, 3, 4},
            {5, 6, 7, 8, 9},
            {0, 1, 7, 8},
            {2, 3, 4, 9}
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

    final void loadGoods(int type) {
        goods = goodsByType[type - 46];
    }

    /**
     * Puts the goods in the battle panel's grid with the cursor on itemId (the first goods when
     * the shop does not sell it).
     */
    final void select(int itemId) {
        cursor = 0;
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
            GameUi.waitTime = 250;
            GameWorld.instance.scene.setState((byte) 12);
        }
    }
}
