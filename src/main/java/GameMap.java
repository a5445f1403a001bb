/*
 * Loads a tiled map level from resource files and draws it each frame through SpriteBank's
 * depth-sorted queue, along with placed objects, NPCs, weather-like effects, a stage marker and an
 * optional spotlight mask. applyConfig must run before loadLevel, because loadLevel builds its
 * file names from baseName and stage. loadMap fills the shared static tile arrays that paint,
 * isWalkable and tileAt read. followTarget moves the static camera toward a point and fires a
 * one-shot listener when following is set and the camera arrives. releaseData drops the tile
 * arrays, and paint draws nothing while tiles is null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameMap {

	static int viewWidth;
	static int viewHeight;
	static byte tileWidth;
	private static byte tileHeight;
	/**
	 * Grid size read from the map file, in cells; mapDims[1] is the stride of the column-major
	 * cell index. Each layer overwrites it, so the last layer's size is kept.
	 */
	private static int[] mapDims = new int[2];
	static int cameraX;
	static int cameraY;
	private static GameWorld world;
	byte stage;
	private byte effectType;
	String label;
	String baseName;
	int spawnCount;
	short[] encounterIds;
	static short backgroundIndex;
	/**
	 * Object types, one row each: id, image id, x offset, y offset, hit width, hit height, depth
	 * mode (-1 fixed low, 0 by y, 1 on top).
	 */
	private short[][] objectTable;
	/**
	 * Placed objects for the level, one row each: type id, x, y, transform flags.
	 */
	private static short[][] activeObjects;
	public static boolean skipRender = false;
	public static byte phase;
	public static String message;
	static int animStep = 0;
	public static byte scrollSpeed = 10;
	private int centerX;
	private int centerY;
	static boolean following;
	/**
	 * Callback fired once when a follow finishes; followTarget clears it after the call.
	 */
	private StringUtil listener;
	private short listenerArg;
	static byte[][] tiles;
	private static short[][] tileAttrs;
	private static String[][] tileNames;
	private static int layerCount;
	private short[][] npcs;
	/**
	 * Four animation frames for kind-0 NPCs, passed whole to queueImageBytes; paired by index with
	 * frameOffsets.
	 */
	private byte[][] frameTable = {{0, 0, 44, 47}, {0, 47, 47, 42}, {44, 0, 47, 39}, {47, 39, 46, 48}};
	private byte[][] frameOffsets = {{0, 0}, {1, -1}, {1, -1}, {1, -1}};
	private static short[][] mapMarkers;
	static int markerX;
	static int markerY;
	static int selectedIndex = -1;
	private int waveX;
	private int waveY;
	private int waveZ;
	private static boolean specialMode;

	/**
	 * Sets a fixed 240x320 view and puts the camera at the origin; the map itself is not loaded
	 * until loadLevel.
	 */
	public GameMap(GameWorld gameWorld, int startX, int startY) {
		byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}};
		viewWidth = 240;
		viewHeight = 320;
		setCamera(0, 0);
		world = gameWorld;
	}

	public static void releaseData() {
		tiles = null;
		tileAttrs = null;
		tileNames = null;
		layerCount = 0;
		// Hints the VM to collect the large tile arrays before the next map is read.
		System.gc();
	}

	/**
	 * Each cfg entry is a key resolved through StringUtil, read in a fixed order: stage, label,
	 * base file name, effect type, background index, spawn count, encounter ids.
	 */
	public final void applyConfig(short[] cfg) {
		stage = (byte) StringUtil.getInt(cfg[0]);
		label = StringUtil.getString(cfg[1]);
		baseName = StringUtil.getString(cfg[2]);
		effectType = (byte) StringUtil.getInt(cfg[3]);
		backgroundIndex = (short) StringUtil.getInt(cfg[4]);
		spawnCount = StringUtil.getInt(cfg[5]);
		encounterIds = StringUtil.getShortArray(cfg[6]);
	}

	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Phase 0, 1 or 2 picks icon 43, 44 or 45, and phase -1 shows the text message instead. The
	 * icon path also draws two black bars that shrink away from the middle.
	 */
	final void showMessage() {
		int iconId = 43;
		switch (phase) {
			case 0:
				iconId = 43;
				break;
			case 1:
				iconId = 44;
				break;
			case 2:
				iconId = 45;
				break;
		}
		GameWorld.fillScreen(0, 2000);
		if (GameMap.message != null && GameMap.phase == -1) {
			GameWorld.showMessage(GameMap.message);
		}
		if (GameMap.phase != -1) {
			SpriteBank.queueImage(iconId, cameraX + (viewWidth - 240) / 2, cameraY, 20, (byte) 0, 2000);
			// animStep grows by 5 on each call. With viewHeight 320 the bars are drawn while it is
			// 5 through 155, which is 31 calls, and then they stop. The top bar ends at the middle
			// minus animStep and the bottom one starts at the middle plus animStep.
			if ((animStep += 5) < viewHeight / 2) {
				SpriteBank.queueRect((byte) 1, cameraX, cameraY, viewWidth, viewHeight / 2 - animStep, true, 20, 0, 3000);
				SpriteBank.queueRect((byte) 1, cameraX, cameraY + viewHeight / 2 + animStep, viewWidth, viewHeight / 2 - animStep, true, 20, 0, 3000);
			}
		}
	}

	public final void loadLevel() {
		// Old tile data is freed first, so if the map file is missing, tiles stays null and paint
		// draws nothing.
		releaseData();
		objectTable = new short[][]{{0, 0, 0, 0, 0, 0, -1}, {1, 1, -16, 0, 48, 32, 0}, {2, 2, -15, 2, 32, 16, 0}, {3, 3, -8, 1, 32, 16, 0}, {4, 4, -9, 2, 32, 16, 0}, {5, 5, 0, 0, 0, 0, 1}, {6, 6, 0, 0, 48, 32, 0}, {7, 7, 3, -2, 16, 16, 0}, {8, 8, 6, 0, 32, 48, 0}, {9, 9, 0, 0, 32, 16, 0}, {10, 10, 0, 0, 48, 32, -1}, {11, 11, 0, 0, 48, 40, -1}, {12, 11, 0, 0, 48, 32, 0}, {13, 12, 0, 0, 16, 32, 0}, {14, 13, 0, 0, 32, 31, 0}, {15, 14, 0, 0, 0, 0, 1}, {16, 15, 0, 0, 32, 48, 0}, {17, 16, 0, 0, 32, 48, 0}, {18, 17, 0, 0, 48, 32, 0}, {19, 18, 0, 0, 16, 64, 0}, {20, 19, 4, 0, 64, 16, 0}, {21, 21, -2, 0, 16, 32, 0}, {23, 22, 0, 0, 0, 0, -1}, {24, 23, 0, 0, 0, 0, 0}, {25, 18, -32, 0, 16, 64, 0}, {26, 24, 0, 0, 96, 16, 1}, {27, 25, 0, 0, 0, 0, -1}, {28, 26, -8, 0, 16, 16, 0}, {29, 27, 0, 0, 0, 0, 0}, {30, 28, 0, 0, 0, 0, 0}, {31, 29, 0, 0, 0, 0, 0}};
		activeObjects = null;
		centerX = viewWidth / 2;
		// With the 240x320 view the camera keeps its target at (120, 180), 20 pixels below the
		// middle.
		centerY = viewHeight / 2 + 20;
		loadMap(baseName + ".dat");
		for (int layer = 0; layer < layerCount; layer++) {
			// Layer n's tile sheet is loaded under sheet id n+1, and paint draws its tiles as
			// image 400*(n+1)+tile index.
			SpriteBank.loadImageSheet(tileNames[layer], layer + 1);
		}
		activeObjects = world.readShortTable("/data/" + baseName + ".bin");
		mapMarkers = world.readShortTable("/data/md_" + baseName + ".bin");
		npcs = world.readShortTable("/data/y" + stage + ".bin");
	}

	public final void paint(Graphics graphics) {
		if (tiles != null && !skipRender) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			// Cell index of the top-left visible tile: column times column height plus row.
			int startIndex = cameraX / tileWidth * mapDims[1] + cameraY / tileHeight;
			// Two extra columns and rows cover tiles that are only partly on screen; a 16-pixel
			// tile gives 17 columns and 22 rows.
			int columns = viewWidth / tileWidth + 2;
			int rows = viewHeight / tileHeight + 2;
			int x;
			int y;
			int base;
			for (int col = 0; col < columns; col++) {
				int first;
				for (base = first = startIndex + col * mapDims[1]; base < first + rows; ++base) {
					x = base / mapDims[1] * tileHeight;
					y = base % mapDims[1] * tileWidth;
					if (base < tiles[1].length && base >= 0) {
						for (int layer = 0; layer < layerCount; layer++) {
							// low 6 bits: tile index, high 2 bits: transform
							byte cell = tiles[layer][base];
							int tileId = cell & 0x3f;
							int attr;
							// A cell of -1 is empty and nothing is drawn for it. Otherwise the
							// tile's attribute bits set its depth: bit 14 puts it above
							// everything, and bit 13 sorts it by y.
							if (tiles[layer][base] != -1) {
								if (SpriteBank.isBitSet(tileAttrs[layer][tiles[layer][base] & 0x3f], (byte) 14)) {
									attr = 1;
								} else {
									attr = SpriteBank.isBitSet(tileAttrs[layer][tiles[layer][base] & 0x3F], (byte) 13) ? 2 : 0;
								}
							} else {
								attr = -1;
							}
							if (attr != -1) {
								int depth = 0;
								// Layer 0 always draws at depth 0, so only upper layers can cover
								// sprites.
								if (layer != 0) {
									switch (attr) {
										case 1:
											depth = 2000;
											break;
										case 2:
											depth = y + 31 + 32;
									}
								}
								// The top two bits of the cell select the image transform.
								SpriteBank.queueImageRegion(400 * (layer + 1) + tileId, x, y, 0, 0, tileWidth, tileHeight, 20, (byte) (tiles[layer][base] >> 6 & 3), depth);
							}
						}
					}
				}
			}
			switch (effectType) {
				case 1:
					SpriteBank.queueImage(209, cameraX, cameraY, 20, (byte) 0, 9999);
					if (Flags.values[73] == 1 && GameWorld.saveSlot == '9' && DisplayMetrics.tick % 6 == 0) {
						Effects.enqueue(168, 128, 25, 0, 9999);
					}
					break;
				case 2:
					// Wave strips wrap around the map width, measured as columns times 16. The
					// strips move left at 1, 3 and 2 pixels per frame, at a quarter, a half and
					// three quarters of the height.
					base = mapDims[0] << 4;
					x = mapDims[1] << 4;
					++waveX;
					waveY += 3;
					waveZ += 2;
					if (waveX > base + 200) {
						waveX = 0;
					}
					if (waveY > base + 230) {
						waveY = 30;
					}
					if (waveZ > base + 220) {
						waveZ = 20;
					}
					SpriteBank.queueImage(47, base - waveX, x / 4 - 40, 20, (byte) 0, 2999);
					SpriteBank.queueImage(47, base + 30 - waveY, x / 2 - 40, 20, (byte) 0, 2999);
					SpriteBank.queueImage(47, base + 20 - waveZ, x * 3 / 4 - 40, 20, (byte) 0, 2999);
					break;
				case 5:
					// Every 20 ticks the same seven effects are spawned at fixed screen points.
					if (DisplayMetrics.tick % 20 == 0) {
						Effects.enqueue(168, 128, 46, 0, 9999);
						Effects.enqueue(72, 128, 46, 0, 9999);
						Effects.enqueue(264, 128, 46, 0, 9999);
						Effects.enqueue(104, 80, 46, 0, 9999);
						Effects.enqueue(232, 80, 46, 0, 9999);
						Effects.enqueue(136, 208, 46, 0, 9999);
						Effects.enqueue(200, 208, 46, 0, 9999);
					}
					break;
			}
			if (activeObjects != null) {
				for (base = 0; base < activeObjects.length; base++) {
					short id = activeObjects[base][0];
					x = activeObjects[base][1];
					y = activeObjects[base][2];
					byte flags = (byte) activeObjects[base][3];
					int slot;
					// Placed objects whose id has no row in objectTable are skipped.
					if ((slot = findObjectIndex(id)) != -1) {
						short offsetX = objectTable[slot][2];
						short offsetY = objectTable[slot][3];
						short imageId = objectTable[slot][1];
						short mode = objectTable[slot][6];
						short depth = (short) y;
						switch (mode) {
							case -1:
								depth = 20;
								break;
							case 0:
								depth = (short) (y + 30);
								break;
							case 1:
								depth = 2000;
						}
						// These cases switch on the row index, not the id: row 23 holds id 24 and
						// row 26 holds id 27.
						switch (slot) {
							case 0:
								SpriteBank.queueImage(imageId, x + offsetX, y + offsetY, 36, flags, depth);
								// Draws an overlay on top of the object that switches between two
								// 44-pixel frames every 2 ticks.
								SpriteBank.queueImageRegion(11, x + offsetX + 2, y + offsetY - 10, 44 * (DisplayMetrics.tick / 2 % 2), 0, 44, 29, 36, flags, depth + 1);
								break;
							case 15:
								SpriteBank.queueImage(imageId, x + offsetX - 16, y + offsetY, 36, flags, depth);
								break;
							case 23:
								SpriteBank.queueImageRegion(imageId, x + offsetX + 1, y + offsetY - 2, 14 * (DisplayMetrics.tick % 3), 0, 14, 22, 36, flags, depth);
								break;
							case 26:
								SpriteBank.queueImage(imageId, x + offsetX, y + offsetY, 36, flags, depth);
								if (DisplayMetrics.tick % 25 == 0) {
									Effects.enqueue(x + offsetX + 28, y + offsetY, 18, 0, y + 30 + 1);
								}
								break;
							default:
								SpriteBank.queueImage(imageId, x + offsetX, y + offsetY, 36, flags, depth);
						}
					}
				}
			}

			if (npcs != null) {
				for (base = 0; base < npcs.length; base++) {
					short kind = npcs[base][0];
					x = npcs[base][1];
					y = npcs[base][2];
					// tick % 8 / 2 gives frames 0 to 3, each shown for 2 ticks.
					int frame = DisplayMetrics.tick % 8 / 2;
					if (kind == 0) {
						SpriteBank.queueImageBytes(149, x - 15 - frameOffsets[frame][0],
								y - frameOffsets[frame][1], frameTable[frame], 36, (byte) 0, y + 30);
					} else if (DisplayMetrics.tick % 19 == 0) {
						Effects.enqueue(x + 8, y + 4, 16, 0, 9999);
					}
				}
			}
			if (selectedIndex != -1 && stage == selectedIndex) {
				SpriteBank.queueImageRegion(206, markerX + 1, markerY, DisplayMetrics.tick % 4 * 22, 0, 22, 57, 36, (byte) 0, 31);
			}
			// The spotlight is shown only when the save slot is '+'.
			specialMode = GameWorld.saveSlot == '+';
			if (GameWorld.saveRequested) {
				return;
			} else {
				x = GameWorld.cameraX;
				y = GameWorld.cameraY;
				// Top-left corner of the 90x90 box centered on the world camera point.
				base = x - (90 / 2);
				int boxY = y - (90 / 2);
				// 90x90 spotlight around the point, everything outside it is covered
				if (specialMode) {
					SpriteBank.queueImage(147, base, boxY, 20, (byte) 0, 3000);
					// The four corner images share one image and use transforms 0 to 3, with
					// anchors matched to each corner.
					SpriteBank.queueImage(147, base + 90, boxY, 24, (byte) 1, 3000);
					SpriteBank.queueImage(147, base, boxY + 90, 36, (byte) 2, 3000);
					SpriteBank.queueImage(147, base + 90, boxY + 90, 40, (byte) 3, 3000);
					// Each strip is queued only if some of the view lies beyond that side of the
					// box.
					if (base > cameraX) {
						SpriteBank.queueRect((byte) 1, cameraX, cameraY, base - cameraX, viewHeight, true, 20, 0, 3000);
					}

					if (base + 90 < cameraX + viewWidth) {
						SpriteBank.queueRect((byte) 1, base + 90, cameraY, cameraX + viewWidth - base - 90, viewHeight, true, 20, 0, 3000);
					}

					if (boxY > cameraY) {
						SpriteBank.queueRect((byte) 1, cameraX, cameraY, viewWidth, boxY - cameraY, true, 20, 0, 3000);
					}

					if (boxY + 90 < cameraY + viewHeight) {
						SpriteBank.queueRect((byte) 1, cameraX, boxY + 90, viewWidth, cameraY + viewHeight - boxY - 90, true, 20, 0, 3000);
					}
				}

			}

		}
	}

	/**
	 * Converts a target x into a camera x that keeps the target at centerX and the view inside the
	 * map. For example, with 30 columns of 16 pixels the limit is 480-240=240, so 400-120=280
	 * becomes 240. The upper limit is applied last, so a map narrower than the view gives a
	 * negative result.
	 */
	public final int clampX(int x) {
		x = (short) Math.max((short) (x - centerX), 0);
		return x = (short) Math.min(x, mapDims[0] * tileWidth - viewWidth);
	}

	public final int clampY(int y) {
		y = (short) Math.max((short) (y - centerY), 0);
		return y = (short) Math.min(y, mapDims[1] * tileHeight - viewHeight);
	}

	/**
	 * Each axis moves at most scrollSpeed pixels per call, then snaps to the exact offset once it
	 * is within that distance. For example, with cameraX 0, target 200 and centerX 120, the gap of
	 * 80 moves the camera by 10 this call.
	 */
	public final void followTarget(int targetX, int targetY) {
		if (Math.abs(targetX - cameraX - centerX) > scrollSpeed) {
			if (targetX - cameraX - centerX >= scrollSpeed) {
				cameraX += scrollSpeed;
			} else {
				cameraX -= scrollSpeed;
			}
		} else {
			cameraX = (short) (targetX - centerX);
		}

		cameraX = (short) Math.min((short) Math.max(cameraX, 0), mapDims[0] * tileWidth - viewWidth);
		if (Math.abs(targetY - cameraY - centerY) > scrollSpeed) {
			if (targetY - cameraY - centerY >= scrollSpeed) {
				cameraY += scrollSpeed;
			} else {
				cameraY -= scrollSpeed;
			}
		} else {
			cameraY = (short) (targetY - centerY);
		}

		cameraY = (short) Math.min((short) Math.max(cameraY, 0), mapDims[1] * tileHeight - viewHeight);
		// The camera has arrived when it equals the clamped target on both axes; then following
		// ends and the listener fires once.
		if (following) {
			short finalX = (short) Math.min((short) Math.max((short) (targetX - centerX), 0), mapDims[0] * tileWidth - viewWidth);
			short finalY = (short) Math.min((short) Math.max((short) (targetY - centerY), 0), mapDims[1] * tileHeight - viewHeight);
			if (cameraX == finalX && cameraY == finalY) {
				following = false;
				if (listener != null) {
					listener.handle(listenerArg);
					listener = null;
				}
			}
		}
	}

	public final void setListener(StringUtil listener, short arg) {
		this.listener = listener;
		listenerArg = arg;
	}

	/**
	 * Points outside the map are not walkable. Inside it, only the topmost non-empty layer
	 * decides, through attribute bit 15. If every layer is empty at the point, it is walkable.
	 */
	public final boolean isWalkable(int x, int y) {
		int layer;
		if (x >= 0 && x <= mapDims[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y <= mapDims[1] * tileHeight) {
			for (layer = layerCount - 1; layer >= 0; --layer) {
				if (tileAt(x, y, layer) != -1) {
					return tileAt(x, y, layer) == -1 ? false : SpriteBank.isBitSet(tileAttrs[layer][tileAt(x, y, layer) & 0x3f], (byte) 15);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the same column-major index as paint. Out-of-range points return -1, the same value as
	 * an empty cell.
	 */
	private static byte tileAt(int x, int y, int layer) {
		int index;
		if ((index = x / tileWidth * mapDims[1] + y / tileHeight) >= 0 && index < tiles[layer].length) {
			return tiles[layer][index];
		} else {
			return -1;
		}
	}

	/**
	 * Reads a byte as 0 to 255, so -56 becomes 200, which lets map sizes and layer counts go above
	 * 127.
	 */
	private static int toUnsigned(byte value) {
		int result = value;
		if (value < 0) {
			result = value + 256;
		}

		return result;
	}


	public static void updateStatus() {
		switch (BattleScreen.BACKGROUND_IMAGES[backgroundIndex]) {
			case 30:
				SpriteBank.getImage(30);
				break;
		}

	}

	private int findObjectIndex(int id) {
		for (int idx = 0; idx < objectTable.length; ++idx) {
			if (objectTable[idx][0] == id) {
				return idx;
			}
		}

		return -1;
	}

	/**
	 * Returns the index of the first placed object whose box holds the point. The box spans width
	 * to the right of the object's x and height upward from its y, and excludes the y edge itself.
	 * Objects with zero width or height cannot be hit.
	 */
	public final int findActiveAt(int x, int y) {
		if (activeObjects == null) {
			return -1;
		} else {
			for (int index = 0; index < activeObjects.length; ++index) {
				int objIndex;
				if ((objIndex = findObjectIndex(activeObjects[index][0])) != -1) {
					short width = objectTable[objIndex][4];
					short height = objectTable[objIndex][5];
					if (width != 0 && height != 0 && x >= activeObjects[index][1] &&
							x < activeObjects[index][1] + width && y < activeObjects[index][2] &&
							y > activeObjects[index][2] - height) {
						return index;
					}
				}
			}

			return -1;
		}
	}

	private void loadMap(String fileName) {
		InputStream input;
		// If the file is missing, a message is printed and the arrays are left as releaseData set
		// them.
		if ((input = this.getClass().getResourceAsStream("/map/" + fileName)) == null) {
			System.out.println("---------------------" + fileName + " 不存在");
		} else {
			DataInputStream stream = new DataInputStream(input);

			try {
				// File layout: a layer count, then for each layer the grid size, tile width and
				// height, the cells, a name count, and length-prefixed names, each followed by a
				// short of attribute bits.
				tiles = new byte[layerCount = toUnsigned(stream.readByte())][];
				tileAttrs = new short[layerCount][];
				tileNames = new String[layerCount][];

				for (int layer = 0; layer < layerCount; ++layer) {
					mapDims[0] = toUnsigned(stream.readByte());
					mapDims[1] = toUnsigned(stream.readByte());
					tileWidth = stream.readByte();
					tileHeight = stream.readByte();
					int cellCount = mapDims[0] * mapDims[1];
					tiles[layer] = new byte[cellCount];
					stream.readFully(tiles[layer]);
					short nameCount = stream.readShort();
					tileNames[layer] = new String[nameCount];
					tileAttrs[layer] = new short[nameCount];

					for (int n = 0; n < nameCount; ++n) {
						byte[] nameBytes = new byte[stream.readByte()];
						stream.readFully(nameBytes);
						tileNames[layer][n] = new String(nameBytes);
						tileAttrs[layer][n] = stream.readShort();
					}
				}

				stream.close();
			} catch (IOException e) {
				// After a read error the arrays may be only partly filled, and the stream is not
				// closed.
				System.out.println("************* Read " + "Map" + " Error !!! ******************");
			}

		}
	}
}
