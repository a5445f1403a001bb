/*
 * Shows a paged purchase screen for items read from a text resource and, after the player
 * confirms, sends one SMS on a background thread and applies the bought item's effect. loadItems
 * fills parallel static arrays indexed by item position. selectItem picks an index, render draws
 * the pages and drives a frame-counted send sequence, and handleKey turns pages or raises the
 * confirm prompt. render and the sending thread share smsIdle and sendSuccess: render starts the
 * thread at sendTimer 5 and holds the counter at 6 until the thread sets smsIdle back to true. At
 * count 40 a success uses up one send and may apply the item, and a failure calls cancelPurchase.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PaymentScreen implements Runnable{
	/**
	 * Shared between render and the sending thread; false from thread start until sendSms returns.
	 */
	private static boolean smsIdle = true; // 短信是否发送完毕
	private Thread worker = null; // 发送短信
	private static byte[] itemIds; // 内部ID
	/**
	 * Sends still needed per item, starting at price / divisor; the item's effect applies once
	 * this reaches zero.
	 */
	static byte[] useCounts; // 剩余次数
	static String[] itemNames; // 道具名称
	private static String[] itemDetails; //道具介绍
	private static byte[] prices; // 道具价格
	/**
	 * A zero divisor makes loadItems and the reset in applyItemEffect throw ArithmeticException.
	 */
	private static byte[] divisors; // 次数除数
	private static String[] smsBodies; //短信内容
	private static String[] smsNumbers; // 发送号码
	private static byte[] resetFlags; // 次数用完后是否重置
	/**
	 * When true, the confirm label and the confirm key only work on the last page.
	 */
	private static boolean requireConfirm; // 是否需要翻到最后一页才能确认
	/**
	 * Item ids 2, 5 and 6 each add 2 on purchase.
	 */
	static int bonusTotal = 0; // 累计值，部分道具购买后增加
	/**
	 * Frame counter for the send sequence, advanced once per render while the confirm prompt is
	 * up.
	 */
	private int sendTimer;
	private static int selectedIndex; // 选中道具索引
	boolean confirmShown;  // 确认提示弹窗
	private int pageCount;
	private int pageIndex; // 当前页码
	private static boolean sendSuccess = true; // 短信是否发送成功
	private int itemsPerPage = 15; // 每页显示行数
	private int textWidth = 11; // 单行字数

	// 构造方法
	public PaymentScreen() {
		loadItems(); // 读取道具
	}

	/**
	 * 读取道具
	 */
	private static void loadItems() {
		String content = Flags.readResource("/payPoint.txt");
		String[] lines = StringUtil.split(content, "\n");

		String[] confirmConfig = StringUtil.split(lines[0], "=");
		// Only the exact text "true" enables this; any other value leaves it false.
		requireConfirm = confirmConfig[1].equals("true");

		String[] resetConfig = StringUtil.split(lines[1], "=");
		boolean enableReset = resetConfig[1].equals("true");

		// Item lines start after the two flag lines, so item i reads lines[i + 2].
		int itemCount = lines.length - 2;
		useCounts = new byte[itemCount];
		divisors = new byte[itemCount];
		smsBodies = new String[itemCount];
		smsNumbers = new String[itemCount];
		itemIds = new byte[itemCount];
		prices = new byte[itemCount];
		resetFlags = new byte[itemCount];
		itemNames = new String[itemCount];
		itemDetails = new String[itemCount];

		for (int i = 0; i < itemCount; i++) {
			String[] fields = StringUtil.split(lines[i + 2], "#");
			divisors[i] = Byte.parseByte(fields[0]);
			smsBodies[i] = fields[1];
			smsNumbers[i] = fields[2];
			itemIds[i] = Byte.parseByte(fields[3]);
			prices[i] = Byte.parseByte(fields[4]);
			resetFlags[i] = Byte.parseByte(fields[5]);
			itemNames[i] = fields[6];
			// Integer division truncates: price 6 with divisor 2 needs 3 sends, price 5 with
			// divisor 2 needs 2.
			useCounts[i] = (byte)(prices[i] / divisors[i]);
			itemDetails[i] = fields[7];
		}
	}

	/**
	 * 选择道具
	 */
	public final void selectItem(int itemIndex) {
		// Passing -1 keeps the current item and screen and only clears the paging and confirm
		// state.
		if (itemIndex != -1) {
			DisplayMetrics.showScreen((byte)70);
			selectedIndex = itemIndex;
		}
		resetState();
	}

	/**
	 * 重置状态
	 */
	private void resetState() {
		confirmShown = false;
		pageCount = 0;
		pageIndex = 0;
		sendTimer = 0;
	}

	/**
	 * 绘制支付界面
	 */
	public final void render(int startX, int startY) {

		SpriteBank.queueRect((byte) 1, startX, startY, 240, 320, true, 0x0014, 0, 0);
		SpriteBank.queueRect((byte) 1, GameMap.cameraX, GameMap.cameraY, 240, 320, true, 0x0014, 0, 0);
		DisplayMetrics.queueBox((short)219, DisplayMetrics.backgroundId, GameMap.cameraX, GameMap.cameraY, 240, 300, 0, 0); //背景图

		for (int x1 = 0; x1 < 2; x1++) {
			for (int y1 = 0; y1 < 5; y1++) {
				SpriteBank.queueImage(216,GameMap.cameraX + 80 + x1*40 + (x1 > 1 ? 40 :0),  GameMap.cameraY + 5 + y1*35, 0X14,(byte) (x1 % 2), 0);
			}
		}

        int count = 0;
		// The item's detail text is wrapped into lines by textWidth and shown before the fixed
		// lines below.
		String[] lines = DisplayMetrics.splitText(itemDetails[selectedIndex], textWidth);
		// The price line shows the price followed by "00" points and as yuan, so price 6 reads
		// 600点（折合6元）.
		String[] textLines = {"游戏名称："
                , "魔神傲世录-修仙之门"
                , "服务提供商："
                , "示例科技"
                , "道具名称："
                , "" + itemNames[selectedIndex]
                , "资费说明："
                , "" + prices[selectedIndex] + "00点（折合" + prices[selectedIndex] +"元）"
                , "点击“确认”按钮"
                , "发送短信确认购买"
        };
		String[] builtInLines = new String[lines.length + textLines.length];
		for (int i = 0; i < builtInLines.length; i++) {
			if (i < lines.length) {
				builtInLines[i] = lines[i];
			} else {
				builtInLines[i] = textLines[i - lines.length];
			}
		}
		// Ceiling of lines / itemsPerPage: 17 lines give 16 / 15 + 1 = 2 pages, 15 lines give 1.
		pageCount = (builtInLines.length - 1) / itemsPerPage + 1;

        // Wraps an out-of-range page back into range: with 2 pages, 2 becomes 0 and -1 becomes 1.
        if(pageIndex >= pageCount || pageIndex < 0){
            pageIndex = (pageIndex + pageCount) % pageCount;
        }

		// Index of the first line on the current page; lines past the end are skipped below.
		count = pageIndex * itemsPerPage;
		for (int i = 0; i < itemsPerPage; i++) {
			if (count + i < builtInLines.length) {
				SpriteBank.queueText((byte)4, builtInLines[count + i], startX + 120,startY+10+ i * 19, 0x0011, 0xFFF8A9, 10);
			}

		}
		if (pageIndex != 0)
			SpriteBank.queueText((byte)4, "<<",startX + 120-1,startY+320 - 1, 0x0028, 0xFFFFFF, 10);
		if (pageIndex != pageCount - 1)
			SpriteBank.queueText((byte)4, ">>",startX + 120+1,startY+320 - 1,0x0024, 0xFFFFFF, 10);

		if (confirmShown) {
			SpriteBank.queueImage(39, startX + 120 - 60+12, startY + 160 -10, 0x0014,(byte) 0, 1150);
			SpriteBank.queueImage(39, startX + 120 - 60 + 48 +12, startY + 160 -10,0x0014,(byte) 1, 1150);
			// Frames 0 to 4 only show the prompt; at 5 the thread starts and the counter moves to
			// 6.
			if (sendTimer == 5) {
				smsIdle = false; 		// 标记为正在发送
				worker = new Thread(this);
				worker.start();   		// 启动发送线程
				sendTimer++;
			} else{
                // The counter stays at 6 until run sets smsIdle to true, then advances every
                // frame, so the result text appears at 20 and the purchase resolves at 40.
                if(sendTimer == 6 && !smsIdle){
					; // 等待短信发送完毕
                }else{
					sendTimer++;
				}
            }
			SpriteBank.queueText((byte)4, sendTimer < 20 ? "请稍候" : sendSuccess ? "发送成功" : "发送失败", startX + 120, startY + 160 -10 + 2,0x0011, 0xFFFFFF, 1200);
			if (sendTimer >= 40) {
				if (sendSuccess) {
					// Each successful send uses one count; the effect applies only when the last
					// one is used.
					useCounts[selectedIndex]--;
					if (useCounts[selectedIndex] <= 0) {
						applyItemEffect(); // 当前道具次数用完后应用道具
					} else {
						// More sends remain, so the screen stays on this item with paging and
						// confirm state cleared.
						selectItem(-1);
						sendTimer = 0;
					}
					// Saves after every successful send, so used counts persist even when the
					// effect has not applied yet.
					DisplayMetrics.saveGame(); //保存进度
				}else{
					cancelPurchase();
				}
				// Clearing confirmShown here ends the sequence and reopens key input.
				resetState();
			}
		}
		if (!requireConfirm || pageIndex == pageCount - 1)
			SpriteBank.queueText((byte)4, "确定", startX + 2, startY + 320 - 2, 0x0024, 0xFFF8A9, 500);
		SpriteBank.queueText((byte)4, "返回",startX + 240 - 2, startY + 320 - 2, 0x0028, 0xFFF8A9, 500);
	}

	public final void handleKey(int key) {
		// While the prompt is up every key is ignored, so the send sequence cannot be interrupted.
		if (confirmShown) {
			return;
		}

		switch (key) {
            case -4: //下一页
            case 54: //下一页
                // On the last page the key does nothing; pages do not wrap here.
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
					return;
                }
                break;

            case -3: //上一页
            case 52: //上一页
                if (pageIndex > 0) {
                    pageIndex--;
					return;
                }
                break;

            case -6: //确定
                // With requireConfirm set, confirm is refused until the last page has been
                // reached.
                if (requireConfirm && pageIndex != pageCount - 1) {
                    break;
                }
				confirmShown = true;
                break;

            case -7: //返回
                cancelPurchase();
                break;
        }

	}

	/**
	 * 查询道具是否还有剩余次数
	 * @param itemId 道具内部ID
	 * @return 是否还有剩余次数
	 */
	static boolean isAvailable(int itemId) {
		// An id not found by indexOfId is looked up at index 0.
		if (useCounts[indexOfId(itemId)] > 0)
			return true;
		else
			return false;
	}

	static byte indexOfId(int itemId){
		for(int i = 0; i < itemIds.length; i++){
			if(itemIds[i] == itemId){
				return (byte)i;
			}
		}
		// Unknown ids fall back to index 0, not to an error value.
		return 0;
	}

	// 短信发送线程
	public final void run() {
		// The body runs once: sendSms finishes, then smsIdle is set to true, which ends the loop
		// and releases render from its hold at 6.
		while (!smsIdle) {
			sendSms();
			smsIdle = true;
		}
	}

	// 发送短信
	private static boolean sendSms() {
		// A blank number fails at once without opening a connection.
		if (smsNumbers[selectedIndex].trim().equals("")) {
			sendSuccess = false;
			return sendSuccess;
		}
		sendSuccess = true;
		try {
			String address = "sms://" + smsNumbers[selectedIndex];
			String message = smsBodies[selectedIndex];
			MessageConnection conn = (MessageConnection)Connector.open(address);
			TextMessage txt = (TextMessage)conn.newMessage("text");
			txt.setAddress(address);	//设置发送地址
			txt.setPayloadText(message); //设置消息内容
			conn.send(txt);			//send message
		} catch (Exception ex) {
			sendSuccess = false;
			ex.printStackTrace();
			System.out.println("message null");
		}
		return sendSuccess;
	}

	// 完成支付后道具效果
	private void applyItemEffect() {
		// Switches on the item's id, not its list position; ids without a case only get the reset
		// and save below.
		switch (itemIds[selectedIndex]) {
			case 0:
				DisplayMetrics.showMessages(new String[] {"三倍经验状态开启"});
				break;
			case 1:
				DisplayMetrics.showMessages(new String[] {"三倍金钱状态开启"});
				break;
			case 2:
				DisplayMetrics.showMessages(new String[] {"全体复活了"});
				DisplayMetrics.refreshState();
				bonusTotal += 2;
				DisplayMetrics.showScreen((byte)22);
				break;
			case 3:
				DisplayMetrics.showMessages(new String[] {"随时保存开启"});
				break;
			case 4:
				DisplayMetrics.showMessages(new String[] {"不遇敌开启"});
				DisplayMetrics.showScreen((byte)98);
				break;
			case 5:
				bonusTotal += 2;
				for (int j = 0; j < GameWorld.partyIds.length; j++) {

					if(GameWorld.fighters[GameWorld.partyIds[j]].level < Fighter.maxLevel){
						// Raises the level by 3 capped at maxLevel, e.g. 88 with a cap of 90
						// becomes 90; members already at the cap are skipped.
						GameWorld.fighters[GameWorld.partyIds[j]].level = (byte)(GameWorld.fighters[GameWorld.partyIds[j]].level+3 > Fighter.maxLevel ? Fighter.maxLevel : GameWorld.fighters[GameWorld.partyIds[j]].level+3);
						GameWorld.fighters[GameWorld.partyIds[j]].refresh();
						// HP and MP are refilled after refresh, so they match the new
						// maximums.
						GameWorld.fighters[GameWorld.partyIds[j]].hp = GameWorld.fighters[GameWorld.partyIds[j]].maxHp;
						GameWorld.fighters[GameWorld.partyIds[j]].mp = GameWorld.fighters[GameWorld.partyIds[j]].maxMp;
					}
				}
				DisplayMetrics.showMessages(new String[] {"等级提升3级,请尽快存档"});
				DisplayMetrics.showScreen((byte)98);
				break;
			case 6:
				bonusTotal += 2;
				GameWorld.gold += 30000;
				DisplayMetrics.showMessages(new String[] {"获得30000两,请尽快存档"});
				// Returns to screen 22 if it was showing, otherwise to screen 7.
				switch(DisplayMetrics.currentScreen){
					case 22:
						DisplayMetrics.showScreen((byte)22);
						break;
					default:
						DisplayMetrics.showScreen((byte)7);
						break;
				}
				break;
			case 10:
				DisplayMetrics.showScreen((byte)7);
				break;
			case 20:
				DisplayMetrics.showMessages(new String[] {"等级上限开放"});
				DisplayMetrics.showScreen((byte)7);
				BattleScreen.state = 11;
				Fighter.maxLevel = 90;
				break;
			case 46:
				DisplayMetrics.showMessages(new String[] {"百货店开启"});
				break;
			case 47:
				DisplayMetrics.showMessages(new String[] {"食材店开启"});
				break;
			case 48:
				DisplayMetrics.showMessages(new String[] {"秘籍店开启"});
				break;
			case 49:
				DisplayMetrics.showMessages(new String[] {"菜谱店开启"});
				break;
			case 80:
				// loadGoods is passed shopType and select reads goods at the cursor, so these
				// calls run in this order after open.
				GameWorld.shop.open(47);
				GameWorld.shop.loadGoods(GameWorld.shop.shopType);
				GameWorld.shop.select(GameWorld.shop.goods[GameWorld.shop.cursor]);
				GameWorld.shop.setMode((byte)5);
				DisplayMetrics.showScreen((byte)22);
				BattleScreen.phaseTick = 0;
				break;
			case 81:
				DisplayMetrics.showScreen((byte)7);
				break;
			case 82:
				DisplayMetrics.showMessages(new String[] {"百货公司开通"});
				break;
			case 83:
				DisplayMetrics.showMessages(new String[] {"双倍经验状态开启"});
				break;
			case 84:
				DisplayMetrics.showMessages(new String[] {"双倍金钱状态开启"});
				break;
			case 85:
				DisplayMetrics.showMessages(new String[] {"三倍经验状态开启"});
				break;
			case 86:
				DisplayMetrics.showMessages(new String[] {"三倍金钱状态开启"});
				break;
			default:
				break;
		}
		// With a nonzero reset flag the count returns to price / divisor so the item can be bought
		// again; otherwise it stays at zero and isAvailable reports false.
		if(resetFlags[selectedIndex] != 0){
			useCounts[selectedIndex] = (byte)(prices[selectedIndex] / divisors[selectedIndex]);
		}
		DisplayMetrics.saveGame();
	}

	// 购买取消后操作
	private static void cancelPurchase() {
		// Chooses the screen to return to after the back key or a failed send; ids 3, 50, 82 and
		// those without a case leave the screen unchanged.
		switch (itemIds[selectedIndex]) {
			case 2:
				DisplayMetrics.showScreen((byte)15);
				break;
			case 3:
				break;
			case 4:
				DisplayMetrics.showScreen((byte)98);
				break;
			case 5:
				DisplayMetrics.showScreen((byte)98);
				break;
			case 6:
				if(DisplayMetrics.currentScreen == 22){
					DisplayMetrics.showScreen((byte)22);
				}else{
					DisplayMetrics.showScreen((byte)98);
				}
				break;
			case 10:
				DisplayMetrics.showScreen((byte)7);
				break;
			case 20:
				DisplayMetrics.showScreen((byte)7);
				break;
			case 50:
				break;
			case 80:
				DisplayMetrics.showScreen((byte)22);
				break;
			case 81:
				DisplayMetrics.showScreen((byte)7);
				break;
			case 82:
				break;
			default:
				break;
		}
	}
}
