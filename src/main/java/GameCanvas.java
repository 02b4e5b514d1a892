/*
 * A full-screen canvas base class that repaints on its own thread at a fixed period. Each frame is
 * drawn into a fixed-size off-screen buffer, which is then centred on the device screen. Key
 * presses are mapped to game indexes and queued for the game to poll, and while enabled a second
 * thread drops the oldest queued key every 200 ms. Subclasses supply renderFrame and may supply
 * renderLoading, using the static drawing helpers. A shared image table is filled either from
 * separate resources or from one packed resource whose chunks are plain PNG files or palettes
 * patched into an earlier PNG; setImageNames must run before any image load.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {
    
    /**
     * True while loadImages runs; paint then calls renderLoading instead of drawing the background
     * and renderFrame.
     */
    public static boolean loading = false;
    /**
     * Static, so the value passed to the last three-argument constructor applies to every
     * instance.
     */
    private static boolean suppressLoading = false;

    /**
     * Created with this canvas as its task, but only started at the end of initialize, once the
     * buffer that paint draws into exists.
     */
    private Thread loopThread = new Thread(this);
    public static long sleepTime = 0L;
    private static long frameStart = 0L;
    private Vector keyQueue = new Vector();

    // A large proportional font is requested here but not kept
    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }
    public static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    private static Graphics bufferGraphics = null;
    private static Image bufferImage = null;
    private static Image backgroundImage = null;
    public static Image[] images = null;
        
    public static int defaultPeriod = 200;
    /**
     * Target length of one frame in milliseconds, used by run to work out how long to sleep.
     */
    public static int framePeriod = 200;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * The buffer keeps this fixed size; only the screen size is replaced by the device's values.
     */
    public static int bufferWidth = 176;
    public static int bufferHeight = 208;
    private static boolean stopped = false;
    
    /**
     * Same layout as the packed image header: [i][0] is the chunk type and [i][1] is the running
     * end offset of chunk i in dataBuffer.
     */
    private static int[][] chunkTable = null;
    private static byte[] dataBuffer = null;
    private static boolean imageListReady = false;
    private static String[] imageNames = null;
    private static boolean fromDataFile = false;    
    /**
     * Built on first use by crc32 and released by loadImages, so its memory is held only while
     * palettes are being patched.
     */
    private static int[] crcTable = null;    
        
    public GameCanvas() {
        initialize();
    }
    
    private void initialize() {
        // Full-screen mode is set before the size is read, because the canvas size can change when
        // full-screen mode is switched on.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            // If the buffer cannot be created, the failure is ignored and bufferGraphics stays
            // null, so later rendering into it fails inside paint.
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        } catch (Exception e) {
        }
                
        // Built here rather than where the field is declared, because field initializers run first
        // and leave it null.
        queueDrainer = new Runnable() {

            public final void run() {
                // Ends when the program stops or when the queue is disabled; the flag is read on
                // each pass, so a disable takes effect within one 200 ms sleep.
                while (!stopped && queueEnabled) {
                    try {
                        synchronized (keyQueue) {
                            if (keyQueue.size() > 0) {
                                keyQueue.removeElementAt(0);
                            }
                        }
                        Thread.sleep(200L);
                    } catch (Exception e) {
                    }
                }
            }
        };
        // Reads queueEnabled, which the three-argument constructor assigns before calling
        // initialize, to decide whether to start the drain thread.
        setQueueEnabled(queueEnabled);
        
        loopThread.start();
    }
    
    public static boolean isStopped() {
        return stopped;
    }

    // Ends the frame loop and the key drain thread when the program quits.
    public static void stop() {
        stopped = true;
    }
   
    // Maps a device key code to the game's own key index (-1 when unknown)
    private int mapKeyCode( int keyCode )
    {
        // Number keys 5 and 6 are reported as indexes 6 and 5, so game code that compares indexes
        // must use this mapping.
        switch( keyCode )
        {
            case Canvas.KEY_NUM0:
                return 0;
                
            case Canvas.KEY_NUM1:
                return 1;
                
            case Canvas.KEY_NUM2:
                return 2;
                
            case Canvas.KEY_NUM3:
                return 3;
                
            case Canvas.KEY_NUM4:
                return 4;
                
            case Canvas.KEY_NUM5:
                return 6;
                
            case Canvas.KEY_NUM6:
                return 5;
                
            case Canvas.KEY_NUM7:
                return 7;
                
            case Canvas.KEY_NUM8:
                return 8;
                
            case Canvas.KEY_NUM9:
                return 9;
                
            case Canvas.KEY_POUND:
                return 20;
                
            case Canvas.KEY_STAR:
                return 19;
            
            // soft keys
            case -6:
                // Soft keys are matched by raw code, because Canvas defines no constants for them;
                // these values vary between devices.
                return 21;
                
            case -7:
                return 22;
                
            case -5:
                return 23;
        }
        
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, which
        // here becomes -1, the same value an unmapped key gets.
        try {
            switch( this.getGameAction( keyCode ) ) {
                case Canvas.UP:    
                    return 14;
                    
                case Canvas.DOWN:  
                    return 15;
                    
                case Canvas.LEFT:  
                    return 16;
                    
                case Canvas.RIGHT: 
                    return 17;
                    
                case Canvas.FIRE:   
                    return 18;
                    
                case Canvas.GAME_A:
                    return 10;
                    
                case Canvas.GAME_B:
                    return 11;
                    
                case Canvas.GAME_C:
                    return 12;
                    
                case Canvas.GAME_D:
                    return 13;
            }
        } catch( Exception e ) {
            return -1;
        }
        
        return -1;
    }
    
    public final void keyPressed(int keyCode) {
        try {
            synchronized( keyQueue ) {
                // At most five keys are held; further presses are dropped until the game polls
                // some keys or the drain thread removes them. A key with no mapping is still
                // queued as -1.
                if (keyQueue.size() < 5) {
                    int idx = mapKeyCode(keyCode);
                    Integer integer = new Integer(idx);
                    keyQueue.addElement(integer);
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }
    
    public final void keyReleased( int keyCode )
    {
    }

    public final void keyRepeated( int keyCode )
    {
    }

    public final void pointerPressed( int x, int y )
    {
    }

    public final void pointerReleased( int x, int y )
    {
    }

    public final void pointerDragged( int x, int y )
    {
    }

    // -----------------------------------------------------------------------------
    //   スレッドで動作させるメインループ
    // -----------------------------------------------------------------------------
    public void run() {
        // repaint only asks for a paint, so the measured time mostly covers the request. With a
        // 200 ms period and 30 ms used, the thread sleeps 170 ms; if the frame took longer than
        // the period, it does not sleep at all.
        while (!stopped) {
            frameStart = System.currentTimeMillis();
            try {
                    repaint();
            } catch (Exception e1) {
            }
            sleepTime = (long) framePeriod - (System.currentTimeMillis() - frameStart);
            if (sleepTime > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                        
                }
            }
        }
    }
    /**
     * Called from paint with the off-screen buffer's Graphics, not the screen's; anything it
     * throws is printed and the buffer is still shown.
     */
    public abstract void renderFrame( Graphics g ) throws Exception;
    
    public void renderLoading( Graphics g ) throws Exception {
    }
    
    /**
     * Holds the queue lock, so a key cannot be added halfway through the clear.
     */
    public final void clearKeys() {
        synchronized( keyQueue ) {
            if( 0 < keyQueue.size() ) {
                keyQueue.removeAllElements();
            }
        }
    }

    // Flag indicating whether the queue-draining thread is enabled or not.
    private boolean queueEnabled = true;
    /**
     * The MIDlet argument is not kept; suppressLoading stops the loading screen from being drawn
     * even while loading is true.
     */
    public GameCanvas( MIDlet mGame, boolean suppressLoading, boolean queueEnabled ) {
        this.queueEnabled = queueEnabled;
        GameCanvas.suppressLoading = suppressLoading;
        initialize();
    }
    
    // Runnable that processes the queue of key events and drains them at a rate
    // of one every 200 ms.
    private Runnable queueDrainer = null;

    // Thread running <code>queueDrainer</code> - dequeues key events in the key
    // queue at a rate of one every 200 ms.
    private Thread drainThread = null;

    // Enables or disables the thread that drains the key queue.
    public final void setQueueEnabled(boolean enabled) {
        // Only one drain thread is ever kept: enabling while one exists does nothing.
        queueEnabled = enabled;
        if (queueEnabled) {
            if (drainThread == null) {
                // Create the draining thread
                drainThread = new Thread(queueDrainer);
                drainThread.start();
            }
        } else {
            if (drainThread != null) {
                // Wait for the draining thread to finish if it's alive
                if (drainThread.isAlive()) {
                    // Waiting here ensures the old thread has finished before a new one can be
                    // started; a call from the drain thread itself would wait forever.
                    try {
                        drainThread.join();
                    } catch (Exception e) {
                    }
                }
                drainThread = null;
            }
        }
    }

    // Returns the next queued key, or -2 when the queue is empty
    public final int pollKey() {
        // -2 means the queue is empty, which keeps it apart from -1, an unmapped key.
        int value = -2;
        synchronized (keyQueue) {
            if (keyQueue.size() > 0) {
                Integer integer = (Integer) keyQueue.elementAt(0);
                value = integer.intValue();
                keyQueue.removeElementAt(0);
            }
        }
        return value;
    }
    
    public void paint(Graphics g) {
        // The whole screen is cleared to black first, so the area outside the buffer and any
        // background stays black.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            if (loading && !suppressLoading) {
                renderLoading(bufferGraphics);
            } else {
			    if (backgroundImage != null) {
                    // The background is drawn straight onto the screen, centred and placed in the
                    // middle vertically, under the buffer.
                    g.drawImage(backgroundImage, screenWidth/2, (screenHeight - backgroundImage.getHeight())/2, Graphics.HCENTER | Graphics.TOP);
                }
                renderFrame(bufferGraphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With a 240x320 screen, the clip starts at (32, 56) and is 176x208 in size, which is the
        // area the buffer covers.
        g.setClip((screenWidth - bufferWidth)/2, (screenHeight - bufferHeight)/2, bufferWidth, bufferHeight);
        g.drawImage(bufferImage, screenWidth/2, (screenHeight - bufferHeight)/2, Graphics.HCENTER | Graphics.TOP);
    }
        
    /**
     * Works out the relative shift: with the origin at (10, 5) and a target of (0, 0), it
     * translates by (-10, -5).
     */
    public static void translateTo(Graphics g, int originX, int originY) {
        g.translate(originX - g.getTranslateX(), originY - g.getTranslateY());
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
	g.setColor(color);
	g.fillRect(x, y, w, h);
    }

    /**
     * Left and right bars are sw wide and run the full height; the top and bottom bars fill the
     * gap between them, so w=100 and sw=4 give bars 92 wide.
     */
    public static void fillFrameBorder(Graphics g, int x, int y, int w, int h, int sw,
		    int sh, int color) {
        g.setColor(color);
	g.fillRect(x, y, sw, h);
	g.fillRect((x + w) - sw, y, sw, h);
	g.fillRect(x + sw, y, w - (sw << 1), sh);
	g.fillRect(x + sw, (y + h) - sh, w - (sw << 1), sh);
    }

    public static void fillRoundBox(Graphics g, int x, int y, int w, int h, int arcw,
		    int arch, int color) {
	g.setColor(color);
	g.fillRoundRect(x, y, w, h, arcw, arch);
    }

    /**
     * The edge colour fills the whole box, then the fill colour is drawn inset by 2 pixels on each
     * side, which leaves a 2-pixel border.
     */
    public final void drawRoundBox(Graphics g, int x, int y, int w, int h, int arcw,
		    int arch, int fillcolor, int edgecolor) {
	fillRoundBox(g, x, y, w, h, arcw, arch, edgecolor);
	fillRoundBox(g, x + 2, y + 2, w - 4, h - 4, arcw, arch, fillcolor);
    }

    /**
     * The size is reduced by one because a drawn outline covers one pixel more than its width and
     * height.
     */
    public static void drawRoundRect(Graphics g, int x, int y, int w, int h, int arcw,
		    int arch, int color) {
        g.setColor(color);
	g.drawRoundRect(x, y, w - 1, h - 1, arcw, arch);
    }

    /**
     * Added to the y of every drawText call, so one setting shifts all text drawn afterwards.
     */
    public static int textOffset;

    // The font height is queried, but the offset starts at zero
    static {
        mediumFont.getHeight();
        textOffset = 0;
    }

    public static void setTextOffset(int offset) {
	textOffset = offset;
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
	g.drawString(text, x, y + textOffset, anchor);
    }

    /**
     * Draws the text in the edge colour at the eight surrounding one-pixel offsets, then in the
     * foreground colour on top.
     */
    public final void drawTextOutlined(Graphics g,String text, int x, int y, int anchor, int edgecolor, int fgcolor) {
        g.setColor(edgecolor);
	drawText(g, text, x - 1, y, anchor, edgecolor);
	drawText(g, text, x - 1, y - 1, anchor, edgecolor);
	drawText(g, text, x - 1, y + 1, anchor, edgecolor);
	drawText(g, text, x + 1, y, anchor, edgecolor);
	drawText(g, text, x + 1, y + 1, anchor, edgecolor);
	drawText(g, text, x + 1, y - 1, anchor, edgecolor);
	drawText(g, text, x, y - 1, anchor, edgecolor);
	drawText(g, text, x, y + 1, anchor, edgecolor);
	drawText(g, text, x, y, anchor, fgcolor);
    }

    public static void drawImage( Graphics g, Image img, int x, int y, int anchor )
    {
        g.drawImage( img, x, y, anchor );
    }

    /**
     * Clips to the target rectangle and moves the image so that its point (imgOriginX, imgOriginY)
     * lands on (x, y); a 16x16 frame at (32, 0) is drawn from x-32.
     */
    public final void drawImageRegion(Graphics g, Image img, int x, int y, int imgOriginX, int imgOriginY, int targetWidth,int targetHeight) {
	g.setClip(x, y, targetWidth, targetHeight);
	g.drawImage(img, x - imgOriginX, y - imgOriginY, Graphics.TOP | Graphics.LEFT);
        // Resets to the full buffer, not to the clip that was set before the call.
        resetClip(g);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, bufferWidth, bufferHeight);
    }

    public final void clearScreen(Graphics g, int color) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The clip uses the screen size, which may be larger than the buffer, before resetClip
        // narrows it back to the buffer.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
        translateTo(g, 0, 0);
        resetClip(g);
    }

    public static void setImageNames(String[] names) {
        imageListReady = true;
        imageNames = names;
        if (imageNames != null) {
            if (imageNames[0].toLowerCase().indexOf("data://") >= 0) {
                fromDataFile = true;
                loadResources(imageNames[0].substring(6));
            } else {
                images = new Image[imageNames.length];
            }
        }
    }
    
    /**
     * Uses the same packed format as the header loop below; a missing resource makes every header
     * read return 0, leaving an empty image table.
     */
    public static void loadResources(String resName) {
        InputStream is = null;
        try {
            is = new Object().getClass().getResourceAsStream(resName);
            int numImages = readLittleEndian24(is);
            images = new Image[numImages];
                
            chunkTable = new int[numImages][2];
            int size = 0;
            for (int i = 0; i < numImages; i++) {
                chunkTable[i][0] = readLittleEndian24(is);
                size += readLittleEndian24(is);
                chunkTable[i][1] = size;
            }
                
            dataBuffer = new byte[size];
                
            // Keeps reading until the buffer is full, because one read may return fewer bytes than
            // asked.
            for (int offset = 0, bytesRead = 0; offset < size
                    && (bytesRead = is.read(dataBuffer, offset, size - offset)) > 0; offset += bytesRead) {
                ;
            }
            
            for (int i = 0; i < numImages; i++) {
                GameCanvas.images[i] = null;
            }
                    
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A null stream from a missing resource makes close throw here, and that exception is
            // ignored.
            try { is.close(); } catch (Exception e) {}
        }
    }

    public static void loadImage(int index) throws Exception, Error {
        // Without this check, images and imageNames could still be null.
        if (!imageListReady) {
            throw new Exception("Please set Image file list first.");
        }

        if (images[index] == null) {
            // データファイルから読み込む場合
            if (GameCanvas.fromDataFile) {
                // getChunkType reports 0 for index 0 whatever the table holds, so the first chunk
                // is always loaded as a plain PNG.
                int chunkType = getChunkType(index);
                if (chunkType == 0) {
                    // PNGをそのままロード
                    images[index] = Image.createImage(GameCanvas.dataBuffer, getChunkOffset(index), getChunkSize(index));                                        
                }else if (chunkType == 1) {
                    // パレット置き換え                
                    byte pngData[] = null;
                        
                    // 置き換え元のPNGを見つける
                    for (int i = index; i >= 0; i--) {
                        // The search stops at index 0 at the latest, because chunk 0 always counts
                        // as type 0.
                        if( getChunkType( i ) == 0 ) {
                            // The PNG is copied because insertPaletteChunk writes into its array,
                            // and other palettes may later need the unchanged bytes in dataBuffer.
                            pngData = new byte[ getChunkSize( i ) ];
                            System.arraycopy( dataBuffer, getChunkOffset( i ), pngData, 0, getChunkSize( i ) );
                            break;
                        }
                    }
                    byte paletteData[] = new byte[ getChunkSize(index) ];
                    System.arraycopy(dataBuffer, getChunkOffset(index), paletteData, 0, paletteData.length);
                        
                    // Chunk types other than 0 and 1 leave the slot null.
                    images[index] = insertPaletteChunk(pngData, paletteData);
                } else {
                    // チャンクタイプ0,1以外は何もしない
                    return;
                }
                
            } else {
                images[index] = Image.createImage( imageNames[index].substring(6) );
            }
        }
    }
    
    /**
     * Slides a four-byte window over the PNG until it matches the "PLTE" chunk tag, then writes
     * the palette bytes just after it. The length field before the tag is not changed, so
     * paletteData must be as long as the original palette. If no tag is found, the PNG is decoded
     * unchanged.
     */
    public static Image insertPaletteChunk( byte[] pngData, byte[] paletteData ) {
        final int BUFSIZE = 4;
        byte[] tempbuf = new byte[BUFSIZE];
        byte[] PLTE = null;
        try{PLTE = "PLTE".getBytes();}catch(Exception e){e.printStackTrace();}
        
        for( int i=0;i<pngData.length;i++ ) {
            tempbuf[0] = tempbuf[1];
            tempbuf[1] = tempbuf[2];
            tempbuf[2] = tempbuf[3];
            tempbuf[3] = pngData[i];
            boolean match = true;
            for( int j=0;j<tempbuf.length; j++ ) {
                if( tempbuf[j] != PLTE[j] ) {
                    match = false;
                    break;
                }
            }
                    
            if( match ) {
                // 一致したら paletteData の内容を pngData に書き込む
                System.arraycopy( paletteData, 0, pngData, i+1, paletteData.length );
                
                //CRCでチェックサムの計算
                byte[] crcTemp = new byte[4 + paletteData.length];
                // As PNG requires, the CRC covers the chunk's type tag followed by its data.
                try{System.arraycopy("PLTE".getBytes(), 0, crcTemp, 0, 4);}catch(Exception e){
                    e.printStackTrace();
                }
                System.arraycopy( paletteData, 0, crcTemp, 4, paletteData.length );
                
                int crcValue = crc32( crcTemp, 0, crcTemp.length );
                
                // The CRC is written after the data, high byte first, so 0xAABBCCDD is stored as
                // AA, BB, CC, DD.
                pngData[(i+1)+paletteData.length  ] = (byte)((crcValue & 0xff000000) >> 24);
                pngData[(i+1)+paletteData.length+1] = (byte)((crcValue & 0xff0000  ) >> 16);
                pngData[(i+1)+paletteData.length+2] = (byte)((crcValue & 0xff00    ) >> 8 );
                pngData[(i+1)+paletteData.length+3] = (byte) (crcValue & 0xff);
                
                break;
            }
        }
        
        return Image.createImage(pngData, 0, pngData.length);
    }

    // ================================
    // CRC演算テーブル作成メソッド
    // ================================
    private static void initCrcTable() {
      // Each entry is the byte's value run through eight shifts with the reflected CRC-32
      // polynomial 0xEDB88320, the one PNG uses.
      int c;
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        c = n;
        for (int k = 0; k < 8; k++) {
          c = ((c & 1) != 0) ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
        }
        crcTable[n] = c;
      }
    }

    // ================================
    // crc関数
      // バイト列をCRCに変換する
    // ================================
    public static int crc32(byte[] buf, int off, int len) {
      // The table is built again here after loadImages has released it.
      if (crcTable == null) initCrcTable();
      // The register starts with all bits set and is inverted at the end, so the four bytes "IEND"
      // give 0xAE426082.
      int c = -1;
      int n = 0;
      for (int i = off; n < len; i++,n++) {
        c = crcTable[(c ^ buf[i]) & 0xff] ^ (c >>> 8);
      }
      return ~c;    
    }

    
    /**
     * A missing resource leaves in null, so the first read throws NullPointerException.
     */
    public static byte[] readResource( String resName ) throws IOException {
        InputStream in = new Object().getClass().getResourceAsStream( resName );
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[ 1024 ];
        int len;
        // Reads to the end of the stream; available() may report zero before it.
        while( ( len = in.read( buf, 0, buf.length ) ) != -1 ) {
            bos.write( buf, 0, len );
        }
        in.close();
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }

    /**
     * Index 0 is reported as type 0 without reading the table.
     */
    private static int getChunkType(int index) {
        if (index > 0) {
            return chunkTable[index][0];
        }
        else return 0;
    }
    
    /**
     * A chunk starts where the previous one ends: with ends 100 and 150, chunk 1 starts at 100.
     */
    private static int getChunkOffset(int index) {
        if (index > 0) {
            return chunkTable[index-1][1];
        }
        else return 0;
    }

    /**
     * With ends 100 and 150, chunk 0 is 100 bytes long and chunk 1 is 50.
     */
    private static int getChunkSize(int index) {
        if (index > 0) {
            return chunkTable[index][1] - chunkTable[index-1][1];
        }
        else return chunkTable[index][1];
    }
    
    
    /**
     * Bytes b0, b1, b2 give b0 | b1<<8 | b2<<16; 0x10, 0x02, 0x00 give 528.
     */
    public static int readLittleEndian24(InputStream is) {
        int value = 0;
        try {
            value = is.read() | (is.read() << 8) | (is.read() << 16);
        } catch (Exception e) {
                e.printStackTrace();
        }
        return value;
    }
    
    public final void loadImages(int[] emphemeralImageIDs) throws Exception, Error {
        loading = true;
        // Blocks until pending paints finish, so the loading screen is shown before the slow
        // decoding starts.
        serviceRepaints();
        

        // Decoded images whose index is not listed are released, while listed ones that are
        // already decoded stay as they are.
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                boolean isEmphemeral = true;
                for (int j = 0; j < emphemeralImageIDs.length; j++) {
                    if (i == emphemeralImageIDs[j]) {
                        isEmphemeral = false;
                        break;
                    }
                }
                if (isEmphemeral) {
                    images[i] = null;
                }
            }
        }

        // Asks for a collection before decoding, so the memory freed just above can be reused.
        System.gc();
        
        // A repeated ID is loaded only once, since its slot is no longer null. A failed load still
        // ends the loading screen.
        try {
            for (int i = 0; i < emphemeralImageIDs.length; i++) {
                if (images[emphemeralImageIDs[i]] == null) { // まだ読み込まれていなければ
                    loadImage(emphemeralImageIDs[i]);
                }
            }
        } finally {
            loading = false;
        }
        // Reached only after every load succeeds; if a load fails, the CRC table is kept.
        crcTable = null;  
    } 

}
