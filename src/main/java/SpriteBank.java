/*
 * Caches game images and turns drawing requests into commands stored in a ring of 600 queue slots,
 * then draws one slot at a time onto a 240x320 screen. Single images are PNGs addressed by their
 * index into resourceNames and loaded on first use. Map groups are decoded out of
 * /imgMapPackage.dat by loadImageSheet and addressed as 400 times the group number plus the entry.
 * Each queue method culls against GameMap.cameraX and cameraY, writes its fields into the parallel
 * arrays at queueIndex, and commits the slot so its index lands in drawOrder. drawQueued later
 * reads a slot back and draws it shifted by the same camera, so a group must be loaded before ids
 * in its range are drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SpriteBank – 图片资源缓存与绘制命令队列。
 * 各类绘制请求先写入队列槽位，再由 drawQueued() 逐项绘制到 240x320 屏幕。
 */
public final class SpriteBank
{
    // =========================================================================
    // 精灵图资源名列表（对应 /images/ 目录下的 PNG 文件名）
    // =========================================================================
    public static final String[] resourceNames =
       {"00cs","01s1","02s2","03s3","04s4","05fd","06sj","07mz","08dx","09men","10hw","11cs","13ss","14zt","15hl","16chuang","17chuang1","18gz","19hm","20pf","21ping",
        "22zz","23lw","24huo","26jj","27fy","28qg","29yao","30kuang","31fmt","bbg1","bbg2","bbg3","bbg4","bomb","bt_actbar","bt_arrow1",
        "bt_arrow2","bt_mainbox","bt_name","bt_num1","bt_num2","buy","cg1","cg2","cg3","choose","cloud","cp","eft1","eft10","eft11","eft12",
        "eft13","eft14","eft15","eft16","eft17","eft18","eft19","eft2","eft21","eft22","eft23","eft24","eft25","eft26","eft27","eft28",
        "eft29","eft3","eft30","eft31","eft32","eft33","eft34","eft35","eft36","eft37","eft38","eft39","eft4","eft40","eft45","eft46",
        "eft47","eft48","eft49","eft5","eft50","eft51","eft52","eft55","eft6","eft62","eft7","eicon","equ","equzi","f0","f1","f10","f11",
        "f12","f13","f14","f15","f16","f17","f18","f19","f2","f20","f21","f22","f23","f24","f3","f4","f5","f6","f7","f8","f9","face1","face2",
        "face3","face4","face5","face6","face7","face8","fd","guang","head1","head2","head3","head4","head5","head6","hp_bar2","ite",
        "jianhuo","jiantou","k2","lb","loading1","look","mainzi","maparrow1","menuword","moneyicon","more_0","more_1","more_2","more_3",
        "more_4","more_arrow","more_line","more_word","open1","open2","openimg","phenix","s0","s1",
        "s10","s11","s12","s13","s14","s15","s16","s17","s18","s19","s2","s20","s21","s22","s23","s24","s25","s26","s27","s28","s29","s3","s30",
        "s31","s32","s33","s34","s35","s36","s37","s38","s39","s4","s40","s41","s5","s6","s7","s8","s9","s99","sp","sta","sun","sys","sys_k1","tasksub",
        "tasktile","tishi","ui_arrow1","ui_arrow2","ui_back","ui_bar1","ui_bar2","ui_head0","ui_head1","ui_head2","ui_jt","ui_line","ui_main1",
        "ui_main2","ui_main3","ui_main_bar1","ui_name","ui_sel","ui_use","ui_vauleicon","ui_word","ui_word1","ui_word3","ui_wordm1",
        "ui_wordm3","ui_wordm4","yj"};

    /**
     * One entry per resourceNames name, at the same index; an entry is null until getImage loads
     * it, and becomes null again after a release or a failed load.
     */
    private static Image[]   imageCache = new Image[resourceNames.length];

    /** 加载指定名称的 PNG 图片 */
    private static Image loadImage(String imgName)
    {
        try
        {
            // The path is built from the name alone, so the name "bomb" loads /images/bomb.png
            // from the application's resources.
            return Image.createImage("/images/" + imgName + ".png");
        }
        catch (Exception ex)
        {
            // On any failure the name is printed and null is returned instead of an exception, so
            // the caller's cache slot stays empty.
            System.out.println("imgName:" + imgName);
            ex.printStackTrace();
            return null;
        }
    }

    /** 释放指定缓存索引的图片（不触动其他缓存条目） */
    public static void releaseImage(int index)
    {
        // The slot is only cleared; the next getImage for this index loads the PNG again.
        imageCache[index]=null;
    }

    /** 释放除 keep 中列出的索引之外的所有缓存图片 */
    public static void releaseImagesExcept(int[] keep)
    {
        // For each cache index a linear scan of keep decides whether to keep it, so the cost is
        // cache size times keep length; an empty keep releases every image.
        for (int i = 0; i < imageCache.length; i++)
        {
            boolean release = true;
            for (int j = 0; j < keep.length; j++)
            {
                if (keep[j] == i)
                {
                    release = false;
                    break;
                }
            }
            if (release)
            {
                imageCache[i] = null;
            }
        }
    }

    /** 释放除 keep 中列出的组号之外的所有地图图片组 */
    public static void releaseSheetsExcept(int[] keep)
    {
        // Cleared groups are not reloaded on demand: drawQueued reads mapImages directly, so a
        // group dropped here must be refilled by loadImageSheet before ids in its range are drawn
        // again.
        for (int i = 0; i < mapImages.length; i++)
        {
            boolean release = true;
            for (int j = 0; j < keep.length; j++)
            {
                if (keep[j] == i)
                {
                    release = false;
                    break;
                }
            }
            if (release)
            {
                mapImages[i] = null;
            }
        }
    }

    /**
     * 地图图片组：由 loadImageSheet() 从 /imgMapPackage.dat 中按名称载入。
     * 队列中图片索引 >= 400 时，按 [索引/400][索引%400] 取用。
     */
    private static Image[][] mapImages = new Image[3][];

    /**
     * All arrays below share this index, and one slot holds one draw command. Slots are reused
     * without being cleared, so each queue method must write every field that drawQueued reads for
     * its command type.
     */
    private static int queueIndex = 0;  // 本帧队列写入索引
    /**
     * Entry k holds the slot of the command committed when queueCount was k.
     */
    public static int[] drawOrder = new int[600];  // 按入队顺序记录的槽位索引
    /**
     * Counts commits and is the next free position in drawOrder, not a slot index.
     */
    public static short queueCount = 0;  // 本帧队列中的项目总数
    private static short[] srcX     = new short[600];  // 源图 X 坐标
    private static short[] srcY     = new short[600];  // 源图 Y 坐标
    private static short[] srcWidth = new short[600];  // 源图宽度
    private static short[] srcHeight= new short[600];  // 源图高度
    private static short[] posX     = new short[600];  // 目标 X（世界坐标）
    private static short[] posY     = new short[600];  // 目标 Y（世界坐标）
    private static short[] shapeWidth   = new short[600];  // 矩形/弧形宽度（直线为终点 X）
    private static short[] shapeHeight  = new short[600];  // 矩形/弧形高度（直线为终点 Y）
    private static short[] arcStart     = new short[600];  // 弧形起始角度（degrees）或 arcWidth
    private static short[] arcSweep     = new short[600];  // 弧形扫描角度或 arcHeight
    static short[] depth        = new short[600];  // 绘制深度
    private static short[] imageId       = new short[600]; // 图片索引（resourceNames 下标 或 400+n 表示 mapImages）
    private static int[]   anchor     = new int[600];  // 定位锚点（Graphics.LEFT|TOP 等）
    private static byte[]  flipMode   = new byte[600]; // 翻转模式：0=无, 1=水平翻转, 2=垂直翻转, 3=旋转180, 4=旋转90
    private static boolean[] filled      = new boolean[600];// 是否填充（矩形/弧形）
    private static int[]   color      = new int[600];  // 颜色值
    private static String[] text       = new String[600]; // 绘制文本（type=4 专用）
    private static byte[]  commandType   = new byte[600];// 命令类型: 0=圆角矩形, 1=矩形, 2=弧形, 3=直线, 4=文本, 5=图片

    /**
     * 从字节数组解码帧数据并入队渲染。
     * 每帧由多个图块组合绘制，flipH 为 true 时取镜像 X 偏移并翻转变换位。
     */
    public static void queueByteFrame(short spriteId,byte[][] frameData,byte[][] clipRects,int baseX,int baseY,int frameIdx,boolean flipH,int depthVal)
    {
        // Each part takes five bytes: its index into clipRects (read unsigned, so 0-255), the x
        // offset, the y offset, the x offset used when mirrored, and the transform. The offsets
        // are signed bytes, -128 to 127, added to baseX and baseY.
        byte[] frameBytes = frameData[frameIdx];
        for (int i = 0; i < frameBytes.length; i += 5)
        {
            // When flipH is set the part is placed with byte 3 instead of byte 1 as its x offset;
            // y always comes from byte 2.
            int drawX = baseX + frameBytes[i + (flipH ? 3 : 1)];
            int drawY = baseY + frameBytes[i + 2];
            byte[] subFrame = clipRects[unsignedByte(frameBytes[i])];
            // XOR 1 toggles the lowest bit of the transform: 0 (none) and 1 (horizontal flip)
            // swap, 2 and 3 swap, and 4 becomes 5.
            byte trans = (byte) (flipH ? frameBytes[i + 4] ^ 1 : frameBytes[i + 4]);
            // Every part is queued bottom-left anchored (36) at the same depth, and
            // queueImageBytes drops parts that are off screen.
            queueImageBytes(spriteId, drawX, drawY, subFrame, 36, trans, depthVal);
        }
    }

    /**
     * 从 short[][] 帧数据解码并入队渲染。
     * 与 queueByteFrame 类似，但子帧数据按 short 直接使用。
     */
    public static void queueShortFrame(short sheetId,short[][] frameData,short[][] subFrames,int baseX,int baseY,int frameIdx,boolean flipH,int depthVal)
    {
        // Same five-value part layout as queueByteFrame, but in shorts, so offsets are not limited
        // to a byte and the subFrames index is used as stored, without an unsigned conversion.
        short[] frameEntry = frameData[frameIdx];
        int idx = 0;
        while(idx<frameEntry.length)
        {
            int drawX = baseX + frameEntry[idx + (flipH ? 3 : 1)];
            int drawY = baseY + frameEntry[2+idx];
            short[] subRect = subFrames[frameEntry[idx]];
            byte transform = (byte) (flipH ? frameEntry[idx + 4] ^ 1 : frameEntry[idx + 4]);
            // The same steps as queueImageRegion with anchor 36: the part is culled by its source
            // width and height, and each visible part takes one slot.
            if(isOnScreen(drawX, drawY, subRect[2], subRect[3], 36))
            {
                imageId[queueIndex] = sheetId;
                posX[queueIndex] = (short)drawX;
                posY[queueIndex] = (short)drawY;
                srcX[queueIndex] = subRect[0];
                srcY[queueIndex] = subRect[1];
                srcWidth[queueIndex] = subRect[2];
                srcHeight[queueIndex] = subRect[3];
                anchor[queueIndex] = 36;
                flipMode[queueIndex] = transform;
                depth[queueIndex] = (short)depthVal;
                commandType[queueIndex] = 5;
                commitQueueSlot();
            }
            // Parts are consumed five values at a time, so the entry length must be a multiple of
            // five.
            idx+=5;
        }
    }
    /**
     * 将组合帧各部件入队渲染（使用图片 164）
     */
    public static void queueComposite(short charId,int animX,int animY,byte[][] clipRects,byte[] frame,boolean flip,int depthVal)
    {
        // Each five-byte part gives a clipRects index (unsigned), x and y offsets added to animX
        // and animY, and a transform at byte 4. The four clip bytes, read unsigned, are the source
        // x, y, width and height in image 164, and each part is queued bottom-left anchored at
        // depth 9998.
        for(int i=0;i<frame.length;i+=5)
        {
            int nextIndex=(frame[i]&0xff);
            queueImageRegion(164, animX+frame[i+1], animY+frame[i+2],clipRects[nextIndex][0]&0xff,clipRects[nextIndex][1]&0xff, clipRects[nextIndex][2]&0xff, clipRects[nextIndex][3]&0xff, 36, frame[i+4], 9998);
        }
    }
    /** GameWorld.randomUpTo(100) 不大于 pct 时返回 true */
    public static boolean rollChance(int pct)
    {
        // The bound is inclusive: the call returns true when the value from
        // GameWorld.randomUpTo(100) equals pct, and pct 0 still passes when that value is 0.
        if (GameWorld.randomUpTo(100) <= pct)
        {
            return true;
        }
        return false;
    }
    /**
     * 将文本写入队列（type=4）。
     */
    public static void queueText(byte colorIndex,String str,int x,int y,int anchor,int color,int layer)
    {
        // Text is queued without a screen check, so it takes a slot even when outside the view.
        text[queueIndex]         = str;
        commandType[queueIndex]     = 4;
        posX[queueIndex]         = (short)x;
        posY[queueIndex]         = (short)y;
        SpriteBank.anchor[queueIndex]  = anchor;
        SpriteBank.color[queueIndex]   = color;
        depth[queueIndex]        = (short)layer;
        commitQueueSlot();
    }
    /**
     * 文本描边效果：先用描边色在 4 个偏移位置绘制，再用正文色在中心绘制。
     */
    public static void queueOutlinedText(byte colorIndex,String str,int x,int y,int anchor,int outlineColor,int textColor,int depthVal)
    {
        // Five slots are used: the string in outlineColor shifted one pixel right, left, down and
        // up, then once in textColor at x, y. The centre copy is committed last, so it follows the
        // four outline copies in drawOrder.
        text[queueIndex]=str;
        commandType[queueIndex]=4;
        posX[queueIndex] =(short)(x+1);
        posY[queueIndex] =(short)(y);
        SpriteBank.anchor[queueIndex] =anchor;
        SpriteBank.color[queueIndex] =outlineColor;
        depth[queueIndex] =(short)depthVal;
        commitQueueSlot();
        text[queueIndex]=str;
        commandType[queueIndex]=4;
        posX[queueIndex] =(short)(x-1);
        posY[queueIndex] =(short)(y);
        SpriteBank.anchor[queueIndex] =anchor;
        SpriteBank.color[queueIndex] =outlineColor;
        depth[queueIndex] =(short)depthVal;
        commitQueueSlot();
        text[queueIndex]=str;
        commandType[queueIndex]=4;
        posX[queueIndex] =(short)(x);
        posY[queueIndex] =(short)(y+1);
        SpriteBank.anchor[queueIndex] =anchor;
        SpriteBank.color[queueIndex] =outlineColor;
        depth[queueIndex] =(short)depthVal;
        commitQueueSlot();
        text[queueIndex]=str;
        commandType[queueIndex]=4;
        posX[queueIndex] =(short)(x);
        posY[queueIndex] =(short)(y-1);
        SpriteBank.anchor[queueIndex] =anchor;
        SpriteBank.color[queueIndex] =outlineColor;
        depth[queueIndex] =(short)depthVal;
        commitQueueSlot();

        text[queueIndex]=str;
        commandType[queueIndex]=4;
        posX[queueIndex] =(short)(x);
        posY[queueIndex] =(short)(y);
        SpriteBank.anchor[queueIndex] =anchor;
        SpriteBank.color[queueIndex] =textColor;
        depth[queueIndex] =(short)depthVal;
        commitQueueSlot();

    }
    /**
     * 将 int[] 格式的帧数据入队（固定使用图片 142，锚点 20，无翻转）。
     */
    public static void queueImageInts(int sheetId,int drawX,int drawY,int[] frame,int anchor,byte flipMode,int depthVal)
    {
        // The slot always gets image 142, top-left anchor 20 and no flip; frame[0..3] are the
        // source x, y, width and height, and the screen test uses frame[2] and frame[3] as the box
        // size.
        if(isOnScreen(drawX, drawY, frame[2], frame[3], 20))
        {
            imageId[queueIndex] = (short)142;
            posX[queueIndex] = (short)drawX;
            posY[queueIndex] = (short)drawY;
            srcX[queueIndex] = (short)frame[0];
            srcY[queueIndex] = (short)frame[1];
            srcWidth[queueIndex] = (short)frame[2];
            srcHeight[queueIndex] = (short)frame[3];
            SpriteBank.anchor[queueIndex] = 20;
            SpriteBank.flipMode[queueIndex] = 0;
            depth[queueIndex] = (short)depthVal;
            commandType[queueIndex] = 5;
            commitQueueSlot();
        }
    }
    /**
     * 将矩形填充/描边写入队列（type=1）。
     */
    public static void queueRect(byte borderStyle,int x,int y,int w,int h, boolean filled,int strokeWidth,int color,int layer)
    {
        // The screen test uses the rectangle's own width and height with top-left anchor, and the
        // slot is stored with anchor 20 so drawQueued treats y as the top edge.
        if(isOnScreen(x, y, w, h, 20))
        {
            commandType[queueIndex]  = 1;
            posX[queueIndex]   = (short)x;
            posY[queueIndex]   = (short)y;
            shapeWidth[queueIndex] = (short)w;
            shapeHeight[queueIndex] = (short)h;
            SpriteBank.anchor[queueIndex] = 20;
            SpriteBank.color[queueIndex] = color;
            SpriteBank.filled[queueIndex]   = filled;
            depth[queueIndex] = (short)layer;
            commitQueueSlot();
        }
    }
    /**
     * 将弧形/扇形写入队列（type=2）。
     */
    public static void queueArc(byte arcStyle,int x,int y,int w,int h,int startAngle,int sweepAngle,boolean filled,int strokeWidth,int color,int layer)
    {
        // Angles go to Graphics.fillArc or drawArc unchanged, so they are in degrees,
        // counter-clockwise from the three o'clock direction, with the arc fitted in the w by h
        // box.
        if(isOnScreen(x, y, w, h, 20))
        {
            commandType[queueIndex]  = 2;
            posX[queueIndex]   = (short)x;
            posY[queueIndex]   = (short)y;
            shapeWidth[queueIndex] = (short)w;
            shapeHeight[queueIndex] = (short)h;
            arcStart[queueIndex]   = (short)startAngle;
            arcSweep[queueIndex]   = (short)sweepAngle;
            SpriteBank.filled[queueIndex] = filled;
            SpriteBank.anchor[queueIndex] = 20;
            SpriteBank.color[queueIndex]  = color;
            depth[queueIndex] = (short)layer;
            commitQueueSlot();
        }
    }
    /**
     * 将直线写入队列（type=3）。
     * 颜色固定为 0，深度固定为 9999。
     */
    public static void queueLine(byte lineStyle,int x1,int y1,int wi,int he,int x2,int y2,int color)
    {
        // The start point and the stored wi and he go through the screen test as a top-left box;
        // drawQueued then reads wi and he as the world-space end point of the line. Every line is
        // drawn in colour 0 at depth 9999.
        if(isOnScreen(x1, y1, wi, he, 20))
        {
            commandType[queueIndex]    = 3;
            posX[queueIndex]     = (short)x1;
            posY[queueIndex]     = (short)y1;
            shapeWidth[queueIndex]   = (short)wi;
            shapeHeight[queueIndex]  = (short)he;
            anchor[queueIndex]  = 20;
            SpriteBank.color[queueIndex] = 0;
            depth[queueIndex] = 9999;
            commitQueueSlot();
        }
    }
    /**
     * 将整张图片（无裁剪区域）写入队列（type=5）。
     */
    public static void queueImage(int sheetId, int drawX, int drawY, int anchor, byte flipMode, int depthVal)
    {
        // The whole image is the source, so getImage is called here and loads the PNG into the
        // cache if needed; an anchor not listed in isOnScreen makes the call queue nothing.
        if(isOnScreen(drawX, drawY, getImage(sheetId).getWidth(), getImage(sheetId).getHeight(), anchor))
        {
            imageId[queueIndex] = (short)sheetId;
            posX[queueIndex] = (short)drawX;
            posY[queueIndex] = (short)drawY;
            srcX[queueIndex] = 0;
            srcY[queueIndex] = 0;
            srcWidth[queueIndex] = (short)getImage(sheetId).getWidth();
            srcHeight[queueIndex] = (short)getImage(sheetId).getHeight();
            SpriteBank.anchor[queueIndex] = anchor;
            SpriteBank.flipMode[queueIndex] = flipMode;
            depth[queueIndex] = (short)depthVal;
            commandType[queueIndex] = 5;
            commitQueueSlot();
        }
    }
    /**
     * 将 byte[] 格式的帧图块入队渲染（type=5）。
     * frame[0..3] 为源图坐标/尺寸（按无符号字节读取）。
     */
    public static void queueImageBytes(int sheetId, int drawX, int drawY, byte[] frame,int anchor,byte flipMode,int depthVal)
    {
        // Frame bytes are read unsigned, so a part can be up to 255 pixels wide or high and sit at
        // source coordinates up to 255.
        if(isOnScreen(drawX, drawY, unsignedByte(frame[2]), unsignedByte(frame[3]), anchor))
        {
            imageId[queueIndex] = (short)sheetId;
            posX[queueIndex] = (short)drawX;
            posY[queueIndex] = (short)drawY;
            srcX[queueIndex] = (short)unsignedByte(frame[0]);
            srcY[queueIndex] = (short)unsignedByte(frame[1]);
            srcWidth[queueIndex] = (short)unsignedByte(frame[2]);
            srcHeight[queueIndex] = (short)unsignedByte(frame[3]);
            SpriteBank.anchor[queueIndex] = anchor;
            SpriteBank.flipMode[queueIndex] = flipMode;
            depth[queueIndex] = (short)depthVal;
            commandType[queueIndex] = 5;
            commitQueueSlot();
        }
    }

    /**
     * 将图片的指定源区域入队渲染（type=5，参数直接传 int 坐标）。
     */
    public static void queueImageRegion(int sheetId, int drawX, int drawY, int regionX, int regionY,int regionW,int regionH,int anchor,byte flipMode,int depthVal)
    {
        // drawQueued later clamps this region to the image and skips it if the width or height is
        // not positive or a source coordinate is negative.
        if(isOnScreen(drawX, drawY, regionW, regionH, anchor))
        {
            imageId[queueIndex] = (short)sheetId;
            posX[queueIndex] = (short)drawX;
            posY[queueIndex] = (short)drawY;
            srcX[queueIndex] = (short)regionX;
            srcY[queueIndex] = (short)regionY;
            srcWidth[queueIndex] = (short)regionW;
            srcHeight[queueIndex] = (short)regionH;
            SpriteBank.anchor[queueIndex] = anchor;
            SpriteBank.flipMode[queueIndex] = flipMode;
            depth[queueIndex] = (short)depthVal;
            commandType[queueIndex] = 5;
            commitQueueSlot();
        }
    }

    /**
     * 判断绘制区域是否落在 240x320 屏幕内；只对锚点 20 和 36 做实际判断，
     * 其余列出的锚点直接返回 true，未列出的返回 false。
     */
    private static boolean isOnScreen(int drawX,int drawY,int blockW,int blockH,int anchor)
    {
        // Anchors 20 and 36 are culled against the camera; anchors 17, 24, 33, 40 and 3 are always
        // accepted, and any other anchor is rejected, so such a request is never queued.
        switch(anchor)
        {
            case 17://Gfx.HCENTER|Gfx.TOP
                return true;
            case 20://Gfx.LEFT|Gfx.TOP
                // With top-left anchor the box is visible when its camera-relative x lies in
                // (-blockW, 240) and y in (-blockH, 320); a 32-wide block at relative x -31
                // passes, at -32 it is dropped.
                if(drawX-GameMap.cameraX>-blockW && drawX-GameMap.cameraX<240&&drawY-GameMap.cameraY>-blockH && drawY-GameMap.cameraY<320)return true;
                break;
            case 24://Gfx.RIGHT|Gfx.TOP
                return true;
            case 33://Gfx.HCENTER|Gfx.BOTTOM
                return true;
            case 36://Gfx.LEFT|Gfx.BOTTOM
                // With bottom-left anchor y is the bottom edge, so it must lie in (0, blockH +
                // 320); a block 40 high is kept for bottom edges 1 through 359 relative to the
                // camera.
                if(drawX-GameMap.cameraX>-blockW && drawX-GameMap.cameraX<240&&drawY-GameMap.cameraY>0 && drawY-GameMap.cameraY<blockH+320)return true;
                break;
            case 40://Gfx.RIGHT|Gfx.BOTTOM
                return true;
            case 3://Gfx.HCENTER|Gfx.VCENTER
                return true;
        }

        return false;
    }

    /** 判断点 (ax, ay) 是否严格位于以 (bx, by) 为左下角、宽 bw 高 bh 的矩形内（aw、ah 未使用）*/
    public static boolean rectsOverlap(int ax,int ay,int aw,int ah,int bx,int by,int bw,int bh)
    {
        by=by -bh;
        // The point must be strictly inside: with bx 0, by 10, bw 10, bh 10 the top becomes 0, so
        // (5, 5) is inside but (0, 5) on the left edge is not.
        if(ax<bx+bw&&bx<ax&&ay<by+bh&&by<ay)return true;
        return false;
    }

    /** 提交当前 queueIndex 槽位并递增渲染队列计数，index 到达 600 时绕回 0 */
    private static void commitQueueSlot()
    {
        // The slot is recorded before queueIndex advances; after slot 599 the next request reuses
        // slot 0 and overwrites its fields.
        drawOrder[queueCount++]=queueIndex;
        if (++queueIndex == 600)
        {
            queueIndex = 0;
        }
    }

    /**
     * 渲染单个队列项。
     * 图片类型会把源区域裁剪到图片范围内；宽高非正或源坐标为负时不绘制。
     */
    public static void drawQueued(Graphics g,int id)
    {
        // w and h are the camera-relative x and y, not a size; every command type draws at world
        // position minus GameMap.cameraX and cameraY.
        int w=posX[id]-GameMap.cameraX,h=posY[id]-GameMap.cameraY;
        String s;
        switch(commandType[id])
        {
            case 5:
                short iid=imageId[id],sx=srcX[id],sy=srcY[id];
                int sw=srcWidth[id],sh=srcHeight[id];
                int anc=anchor[id];
                byte flip=flipMode[id];
                Image image;
                // Ids of 400 and above select a map group: id 812 gives group 2, entry 12. Lower
                // ids go through getImage and may load a PNG here.
                if(iid>=400)
                {
                    image=mapImages[iid/400][iid%400];
                }
                else image=getImage(iid);
                int bgX=w,bgY=h;
                // 翻转模式转换为 Sprite 变换常量
                int trans=0;
                // Maps the stored flip mode to MIDP Sprite transform constants: 1 to TRANS_MIRROR
                // (2), 2 to TRANS_MIRROR_ROT180 (1), 3 to TRANS_ROT180 (3), 4 to TRANS_ROT90 (5);
                // any other mode draws untransformed.
                switch(flip)
                {
                    case 1:   trans=2;   break;
                    case 2:   trans=1;   break;
                    case 3:  trans=3;  break;
                    case 4:      trans=5; break;
                    default:  break;
                }
                if(sw>0 && sh>0 &&sx>=0 &&sy>=0)
                {
                    // Clamping keeps the region inside the image: sx 10 with sw 30 on a
                    // 32-pixel-wide image draws only 22 columns.
                    if(sx+sw>image.getWidth())sw=image.getWidth()-sx;
                    if(sy+sh>image.getHeight())sh=image.getHeight()-sy;
                    g.drawRegion(image,sx,sy,sw,sh,trans,bgX,bgY,anc);
                }

                break;
            case 0:
                // The clip is reset to the whole screen before each shape so the shape is not cut
                // by a clip set earlier on this Graphics.
                g.setClip(0,0,240,320);
                int t1 =h;
                // Any anchor other than 20 is treated as bottom-anchored, so the top edge is y
                // minus the height; the rounded corners use arcStart and arcSweep as arc width and
                // height.
                if (anchor[id] != 20)t1-=shapeHeight[id];
                g.setColor(color[id]);
                if (filled[id]) g.fillRoundRect(w,t1,shapeWidth[id],shapeHeight[id],arcStart[id],arcSweep[id]);
                else g.drawRoundRect(w, t1, shapeWidth[id], shapeHeight[id],arcStart[id], arcSweep[id]);
                break;
            case 1:
                g.setClip(0,0,240,320);
                int t =h;
                // Same bottom-anchor rule: with anchor 36, y 100 and height 20 the rectangle spans
                // 80 to 100.
                if (anchor[id] != 20)t-=shapeHeight[id];
                g.setColor(color[id]);
                if (filled[id]) g.fillRect(w,t,shapeWidth[id],shapeHeight[id]);
                else g.drawRect(w, t, shapeWidth[id], shapeHeight[id]);
                break;
            case 2:
                g.setClip(0,0,240,320);
                int t2 =h;
                // The arc's bounding box follows the same rule, and arcStart and arcSweep are
                // passed on as degrees.
                if (anchor[id] != 20)t2-=shapeHeight[id];
                g.setColor(color[id]);
                if (filled[id]) g.fillArc(w,t2,shapeWidth[id],shapeHeight[id],arcStart[id],arcSweep[id]);
                else g.drawArc(w, t2, shapeWidth[id], shapeHeight[id],arcStart[id], arcSweep[id]);
                break;
            case 3:
                g.setColor(color[id]);
                // The end point is stored in world coordinates, so it is shifted by the camera
                // like the start.
                g.drawLine(w,h,shapeWidth[id]-GameMap.cameraX,shapeHeight[id]-GameMap.cameraY);
                break;
            case 4:
                s=text[id];
                // anc is reused here as a vertical offset: for anchor 33 (bottom, centred) the
                // text is moved down by half the font height, otherwise by 0.
                anc=(anchor[id] == 33) ? (GameUi.fontHeight/2) : 0;
                g.setClip(0,0,240,320);
                g.setColor(color[id]);
                g.drawString(s,w,h+anc,anchor[id]);
                // The string is released once drawn so the slot does not hold it until the slot is
                // reused.
                text[id]=null;
                break;
        }
    }
    /** 字节转无符号 int（0–255，用于图块索引和帧数据字节）*/
    private static int unsignedByte(byte b)
    {
        // A negative byte is shifted up by 256: -1 becomes 255 and -128 becomes 128.
        int v=(int)b;
        if (b<0)v+=256;
        return v;
    }

    /** 检查 p 的第 n 位是否为 1 */
    public static boolean isBitSet(short p,byte n)
    {
        // Shifts bit n down to bit 0: p 6 (binary 110) gives true for n 1 and false for n 0.
        if((p>>n&1)==1)return true;
        return false;
    }

    public static void loadImageSheet(String[] name,int num)
    {

        System.out.print("1:"+num);
        String imgMapPackage = "/imgMapPackage.dat";
        // The stream is read once from the start, so every part below must be read in file order.
        DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(imgMapPackage));

        char sign;// 标记
        String [] mapImageName = null;//图片名
        short count = 0;//个数

        try
        {
            //读取标记
            sign = (char)readUnsignedShort(input);
            // The file starts with a big-endian 16-bit marker that must equal 'A'; otherwise the
            // stream is closed and mapImages[num] keeps whatever it held.
            if(sign != 'A')//错误
            {
                System.out.println("map file format error");
                input.close();
                return;
            }
            //读取图片个数
            count = readUnsignedShort(input);
            mapImageName = new String[count];
            for(int i = 0; i < mapImageName.length; i++ )
            {
                // Each name is a one-byte length (0-255) followed by that many UTF-8 bytes.
                int j = input.read();//字符长度
                byte[] temp = new byte[j];
                input.readFully(temp);//字符名称字节
                mapImageName[i] = new String(temp, "UTF-8");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // The group is replaced by a fresh array with one slot per requested name, in the order of
        // name.
        mapImages[num] = null;
        mapImages[num] = new Image[name.length];
        int[] imgIdx = new int[name.length];//用来放mapImageName索引（之后排序）
        int[] tempIdx = new int[name.length];//存放name对应的mapImageName索引
        // Each requested name is matched against every package name; if a name occurs twice in the
        // package the later index wins.
        for(int i = 0; i < name.length; i++ )
        {
            for(int j = 0; j < mapImageName.length; j++ )
            {
                if(name[i].equals(mapImageName[j]))
                {
                    tempIdx[i] = j;
                    imgIdx[i] = j;
                }
            }
        }
        //排序索引（用于按顺序读取数据流）
        for(int z = 0; z < imgIdx.length; z++ )
        {
            // Sorting the package indices ascending lets the data be read with forward skips only;
            // indices 7, 2, 7 become 2, 7, 7.
            for(int q = z + 1; q < imgIdx.length; q++ )
            {
                // The XOR swap works here because q is always greater than z, so the two operands
                // are never the same element.
                if(imgIdx[z] > imgIdx[q])
                {
                    imgIdx[z] ^= imgIdx[q];
                    imgIdx[q] ^= imgIdx[z];
                    imgIdx[z] ^= imgIdx[q];
                }
            }
        }
        try
        {
            // After the names come count pairs of big-endian 32-bit values, the begin and end
            // offset of each entry; entry k uses idx[2k] and idx[2k+1], so count 3 needs six
            // values.
            int[] idx = new int[count << 1];//*2
            for(int i = 0; i < idx.length; i++ )
            {
                // Assembles four bytes high byte first: 0x00 0x00 0x01 0x00 gives 256.
                idx[i] = input.read() << 24 | input.read() << 16 | input.read() << 8 | input.read();
            }
            // Offsets count from the first byte after the offset table, since l starts at 0 there
            // and tracks how far the stream has moved since.
            int l = 0;//已读到的位置
            for(int x = 0; x < imgIdx.length ; x++ )
            {
                // A package entry asked for by several names is read once.
                if(x > 0 && imgIdx[x] == imgIdx[x - 1])continue;
                int begin = idx[imgIdx[x] << 1];//起始位
                int mapImagesLong = idx[(imgIdx[x] << 1) + 1] - begin;
                // The gap from the end of the last read entry to this begin is skipped: with l 500
                // and begin 620, 120 bytes are skipped and then end minus begin bytes are read.
                int skipNum = begin - l;
                byte[] temp = new byte[mapImagesLong];
                input.skipBytes(skipNum);//跳过上一张到这一张之间的长度
                input.readFully(temp, 0, mapImagesLong);//读取图片流
                // The decoded image goes back to the slot of each requested name that maps to this
                // package entry, so mapImages[num] keeps the order of name[].
                for(int y = 0; y < tempIdx.length; y++ )
                {
                    if(tempIdx[y] == imgIdx[x])
                    {
                        // Each matching slot gets its own Image decoded from the same bytes.
                        mapImages[num][y] = Image.createImage(temp, 0, temp.length);
                    }
                }
                l = begin + mapImagesLong;//已读到的位置
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed whether or not decoding failed; a failure leaves the slots not
            // yet reached as null.
            try { input.close(); } catch (IOException e) { }
        }
    }

    /**
     * 用数字图集绘制数字。
     * number 数字；anchor 数字图集的图片索引；type 数字在图集中的行；
     * x,y 位置；xs,ys 单个数字的宽高；space 数字间距；
     * dir 为 1 时从个位起向左绘制，否则从最高位起向右绘制；layer 深度。
     */
    public static void queueNumber(int number,int anchor,int type,int x,int y,int xs,int ys,int space,int dir,int layer)
    {
        // The source column is digit times xs and the source row is type times ys in the digit
        // image; each digit is drawn bottom-left anchored at the given depth.
        if(dir==1)
        {
            // The ones digit is drawn at x and the rest recursively one step further left: 305
            // with xs 8 and space 1 puts 5 at x, 0 at x-9 and 3 at x-18.
            queueImageRegion(anchor, x, y, (number%10)*xs, type*ys, xs, ys, 36, (byte)0, layer);
            if(number/10>0)
                queueNumber(number/10,anchor,type,x-xs-space,y,xs,ys,space,dir,layer);
        }
        else
        {
            int tNumber=number;
            // Digits go left to right from the highest: 305 gives len 2, so 305/100 = 3 at x, then
            // 5/10 = 0 at x+9, then 5/1 = 5 at x+18, tNumber keeping the remainder each time.
            int len=digitCount(tNumber)-1;
            int tx=0;
            while(len>=0)
            {
                queueImageRegion(anchor, x+tx, y, (tNumber/pow10(10,len))*xs, type*ys, xs, ys, 36, (byte)0, layer);
                tNumber%=pow10(10,len);
                len--;tx+=xs+space;
            }
        }

    }

    static int digitCount(int n)
    {
        // Counts by repeated division: 0 and 9 give 1, 12345 gives 5, and a negative n gives 1.
        int count=1;
        int t=n;
        while(t/10>0)
        {
            count++;
            t/=10;
        }
        return count;
    }

    private static int pow10(int base,int n)
    {
        // Multiplies 10 by itself n times: n 2 gives 100, n 0 gives 1.
        int result=1;
        for(int i=0;i<n;i++)result*=10;
        return result;
    }

    private static short readUnsignedShort(InputStream io) throws IOException
    {
        // Reads two bytes high first: 0x00 0x41 gives 65, the char 'A'.
        return (short) (io.read() << 8 | io.read());
    }
    /** 懒加载图片，缓存索引#idx，下次直接返回已缓存的图片*/
    public static Image getImage(int idx)
    {
        Image img;
        // A failed load stores null, so the next call for the same index tries to load again;
        // callers get null while the image is missing.
        if((img=imageCache[idx])==null)
        {
            imageCache[idx]=loadImage(resourceNames[idx]);
            img=imageCache[idx];
        }
        return img;
    }
}
