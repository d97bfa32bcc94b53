/*
 * Runs the game loop on its own thread and gives GameLogic static helpers for drawing, camera,
 * input, saving, resources and audio. run loads each game state, then draws frames paced by
 * targetFps. Each frame latches keys and calls flushFrame, which points the shared graphics at an
 * off-screen buffer, lets GameLogic.paint draw and blocks until paint has copied the buffer to the
 * screen; once frameDone is set the state is unloaded. The draw helpers share the offset, clip
 * bounds, zoom and camera fields, and world coordinates are scaled by zoom/256 before the camera
 * is subtracted. Key events arrive on the UI thread and are folded into keysHeld bits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Created when the class loads, and its constructor also constructs GameLogic.
	 * MILEENTRY.destroyApp sets it to null.
	 */
	public static GameCanvas instance = new GameCanvas();
	
	private volatile Thread thread = null;
	
	/**
	 * When true, run leaves its outer loop after the current state is unloaded and calls
	 * MILEENTRY.exit.
	 */
	public static boolean quit = false;
	/**
	 * Ends the inner frame loop of run when set true; run clears it again before each state.
	 */
	public static boolean frameDone = false;
	/**
	 * A frame is drawn once more than 1000 / targetFps ms have passed. With 16, integer division
	 * gives 62, so frames are at least 63 ms apart.
	 */
	public static int targetFps = 16;
    public static long fps = 0;
    public static StringBuffer textBuffer = new StringBuffer(256);
    public static int frameCount = 0;
    public static Graphics graphics;
    /**
     * Running estimate kept by toLayer and freeImage.
     */
    public static int memoryUsed = 0;
    /**
     * clipLeft and clipTop are the left and top clip edges. viewWidth and viewHeight below act as
     * the right and bottom edges, not sizes, so a clip width is viewWidth minus x.
     */
    public static int clipLeft = 0;
    public static int clipTop = 0;
    public static int viewWidth = 176;
    public static int viewHeight = 220;
    /**
     * Added to every screen coordinate by the draw helpers before clipping.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Lower bounds for cameraX and cameraY; setViewport resets both to 0.
     */
    public static int minX = 0;
    public static int minY = 0;
    /**
     * Area size after zoom scaling, used by moveCamera as the upper bound.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * Fixed-point scale with 8 fraction bits: 256 is 1:1 and 128 halves distances.
     */
    public static int zoom = 0;
    /**
     * Screen position at which the camera's top-left world point appears.
     */
    public static int originX = 0;
    public static int originY = 0;
    public static int viewportWidth = 176;
    public static int viewportHeight = 220;
    /**
     * Camera top-left in zoomed map units, kept in range by moveCamera.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int scrollSpeed = 0;
    /**
     * Last screen point computed by drawSprite, drawWorldLine or fillWorldRect.
     */
    public static int screenX = 0;
    public static int screenY = 0;
    /**
     * Record number used by loadGame and saveGame. A value of -1 makes saveGame delete the store
     * and then write record 1.
     */
    public static int recordId = 1;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /**
     * Off-screen frame, reallocated by sizeChanged; flushFrame draws into it and paint shows it.
     */
    private static Image buffer;
    public static int randomSeed = 564356;
    /**
     * Clip saved by saveClip and put back by restoreClip.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
	
    public GameCanvas(){
		setFullScreenMode(true);
		new GameLogic();
    }
   
    /**
     * thread is never reset, so only one loop thread runs for the life of this canvas, however
     * often this is called.
     */
    public void startThread() {
    		if (thread != null) {
    			return;
    		}
    		thread = new Thread(this);
    		thread.start();
    }
    
    /**
     * Opens the store without creating it, so a missing store throws, is caught and skips loading.
     * Read errors are swallowed as well and the result is true on every path. The store is closed
     * if it was opened.
     */
    public static boolean loadGame(final String key) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(key, false);
            recordStore.getNumRecords();
            recordStore.getSizeAvailable();
            
            byte[] record = recordStore.getRecord(recordId);
            if (record != null) {
            	try {
					ByteArrayInputStream bais = new ByteArrayInputStream(record);
					DataInputStream dis = new DataInputStream(bais);
					GameLogic.readSaveData(dis);
					dis.close();
				}catch (IOException e) {}
            }
        }catch (Exception ex){}
        if (recordStore != null) {
	        try {
	            recordStore.closeRecordStore();
	        }
	        catch (RecordStoreException ex2) {}
        }
        return true;
    }
    
    /**
     * The data is serialized before the store is opened, so a failure there returns false without
     * creating a store. Returns false only if serializing, opening or adding fails, and the
     * finally block closes any store that was opened.
     */
    public static boolean saveGame(final String key) {
        RecordStore recordStore = null;
        byte[] data = null;
        if (recordId == -1) {
        	try {
        		RecordStore.deleteRecordStore(key);
        	} catch (RecordStoreException rse) {}
        }
        try {
        	try {
        		ByteArrayOutputStream bao = new ByteArrayOutputStream();
        		DataOutputStream dos = new DataOutputStream(bao);
        		GameLogic.writeSaveData(dos);
        		data = bao.toByteArray();
        		dos.close();
        	}catch (IOException e) {
        		throw new RecordStoreException();
        	}

            try {
            	recordStore = RecordStore.openRecordStore(key, true);
            } 
            catch (RecordStoreException ex3) {
            	return false;
            }
                        
            int id = recordId;
            if (id == -1) id = 1;
            try {
                recordStore.setRecord(id, data, 0, data.length);
            }
            catch (RecordStoreException ignored) {
            	// setRecord throws a RecordStoreException subclass when the id does not exist yet.
            	// addRecord then appends under the store's next id, which is 1 in a new store.
            	recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException ex) {
        	return false;
        }
        finally {
            if (recordStore != null) {
	            try {
	                recordStore.closeRecordStore();
	            }
	            catch (RecordStoreException ex2) {}
            }
        }
        return true;
    }

	public final void hideNotify() {
		// Interrupt code 1 on hide and 2 on show. Keys are cleared so that none stays held across
		// the hide.
		GameLogic.handleInterrupt(1);
        resetKeys();
	}

	public final void showNotify() {
		GameLogic.handleInterrupt(2);
	}	
    
	/**
	 * Every call replaces buffer, so the previous frame's pixels are lost.
	 */
	protected final void sizeChanged(final int width, final int height) {
		screenWidth = width;
		screenHeight = height;
		buffer = Image.createImage(width, height);
	}

	public final void run() {
		
	    long now = 0;
	    long lastTime = 0;
		boolean calcFps = true;

		setFullScreenMode(true);
        // Forces a 176x220 buffer whatever the display reports, before the first flushFrame needs
        // one.
        sizeChanged(176, 220);
		
        while (!quit) {
        	
            // unloadState below still runs for state 7, so only the loading is skipped.
            if (GameLogic.gameState != 7) {
            	GameLogic.loadState();
            }
            
            frameDone = false;
            while (!frameDone) {
            	
        		now = System.currentTimeMillis();
            	// While the canvas is hidden the loop spins without painting or reading keys. It
            	// yields on each pass, so the JIT cannot hoist the shown state out of the spin.
            	if (!isShown()) {
            		Thread.yield();
            		continue;
            	}
        		// fps is set to 1000 / elapsed ms before each frame; 70 ms gives 14, and the != 0
        		// test avoids dividing by zero. The first idle pass after a frame also sets fps
        		// from its short elapsed time, and then calcFps stops further updates until the
        		// next frame.
        		if (now - lastTime > 1000 / targetFps) {
        			if (calcFps) {
                		if (now - lastTime != 0) fps = 1000 / (now - lastTime);
        			}
        			updateKeys();
        			lastTime = now;
        			flushFrame();
        			frameCount++;
        			calcFps = true;
        		}else {
        			if (calcFps) {
                		if (now - lastTime != 0) fps = 1000 / (now - lastTime);
        				calcFps = false;
        			}
            	}
            }
            // Runs once per state after frameDone is set, including state 7.
            GameLogic.unloadState();
        }
        MILEENTRY.exit();
        return;
	}
	
    public final void paint(final Graphics g) {
        // Frames are drawn into buffer by flushFrame; a paint only shows the last one.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    // Get the absolute value of an integer.
    public static int abs(int value) {
    	// Integer.MIN_VALUE cannot be negated and comes back unchanged.
    	if (value < 0) {
    		return -value;
    	}
    	return value;
    }
    
    // Generate random numbers with fast calculations.
    public static int nextRandom() {
    	// The multiply overflows and wraps in 32 bits. Dividing by 65536 keeps the upper 16 bits,
    	// because the low bits of such a generator have short periods. randomSeed starts at the
    	// same value each run, so the sequence repeats unless it is reassigned.
    	randomSeed = (1103515245 * randomSeed) + 12345;
    	// This is no ordinary modulus: it can return negative values, so results lie between
    	// -32767 and 32767.
    	return (randomSeed / 65536) % 32768;
    }
    
    // Load a PNG image into memory.
    public static Layer loadImage(final String path) {
        // The path is given without its extension, and .png is appended here.
        try {
            // Null is returned if the image cannot be created.
            return toLayer(Image.createImage(path + ".png"));
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    // Load entry index of the "/p" image archive into memory.
    public static Layer loadLayer(final int index) {
        final Image loaded = GameLogic.loadImage(index);
        if (loaded == null) {
            return null;
        }
        return toLayer(loaded);
    }

    /**
     * Every Layer made here adds to memoryUsed, and freeImage subtracts the same amount.
     */
    private static Layer toLayer(final Image loaded) {
        Layer image = new Layer();
        image.image = loaded;
        image.width = image.image.getWidth();
        image.height = image.image.getHeight();
        // memoryUsed is an estimate at 2 bytes per pixel, e.g. a 176x220 image adds 77440.
        memoryUsed += image.width * image.height * 2;
        return image;
    }

    /**
     * The parameters share names with the static fields, so those are written through GameCanvas.
     * Example: areaWidth 512 with zoomFactor 128 gives mapWidth 256.
     */
    public static void setViewport(final int areaWidth, final int areaHeight, final int viewportWidth, final int viewportHeight, final int originX, final int originY, final int scrollSpeed, final int zoomFactor) {
        zoom = zoomFactor;
        minX = 0;
        minY = 0;
        mapWidth = (areaWidth * zoom) >> 8;
        mapHeight = (areaHeight * zoom) >> 8;
        GameCanvas.viewportWidth = viewportWidth;
        GameCanvas.viewportHeight = viewportHeight;
        GameCanvas.originX = originX;
        GameCanvas.originY = originY;
        GameCanvas.scrollSpeed = scrollSpeed;
    }
    
    /**
     * World to screen: originX 0, x 200, zoom 256 and cameraX 120 put the sprite at screen x 80.
     */
    public static void drawSprite(final Layer sprite, final int x, final int y, final int width, final int height, final int regionX, final int regionY, final int flags) {
        screenX = originX + ((x * zoom) >> 8) - cameraX;
        screenY = originY + ((y * zoom) >> 8) - cameraY;
        drawSpriteClipped(sprite, screenX, screenY, width, height, regionX, regionY, flags);
    }
    
    /**
     * Draws the width x height region at regionX,regionY of the sprite with its top-left at x,y
     * plus the offset, clipped to the view. drawRegion still gets the unclipped position and size,
     * and the clip hides whatever lies outside. Exceptions from drawRegion, such as for a region
     * outside the image, are swallowed.
     */
    public static void drawSpriteClipped(final Layer sprite, final int x, final int y, final int width, final int height, final int regionX, final int regionY, final int flags) {
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        int transform = 0;
        int clipX = 0;
        int clipY = 0;
        // Calculate the transform based on flags.
        boolean flipX = false;
        boolean flipY = false;
        if ((flags & 1) == 1) {
            flipX = true;
        }
        if ((flags & 2) == 2) {
            flipY = true;
        }
        clipX = x + offsetX;
        clipY = y + offsetY;
        // Flag bit 0 mirrors horizontally and bit 1 vertically; together they give TRANS_ROT180,
        // which flips both axes.
        if (flipX) {
            transform = Sprite.TRANS_MIRROR;
        }
        if (flipY) {
            transform |= Sprite.TRANS_MIRROR_ROT180;
        }
        // Check for off screen drawing.
        boolean offScreen = false;
        // A sprite whose right edge lies exactly on clipLeft is not skipped and ends up with zero
        // width.
        if (clipX + width < clipLeft) {
            offScreen = true;
        }
        if (clipX >= viewWidth) {
            offScreen = true;
        }
        if (clipY + height < clipTop) {
            offScreen = true;
        }
        if (clipY >= viewHeight) {
            offScreen = true;
        }
        if (offScreen) {
            return;
        }
        // Clip to viewport.
        int newX = clipX;
        int newY = clipY;
        int newW = width;
        int newH = height;
        // Example: clipX -10, clipLeft 0 and width 30 leave newW 20 at newX 0.
        if (newX < clipLeft) {
            newW -= abs(newX - clipLeft);
            newX = clipLeft;
        }
        if (newY < clipTop) {
            newH -= abs(newY - clipTop);
            newY = clipTop;
        }
        // viewWidth is the right edge: newX 170, newW 20 and viewWidth 176 give newW 6.
        if (newX + newW >= viewWidth) {
            newW = viewWidth - newX;
        }
        if (newW < 0) {
            newW = 0;
        }
        if (newY + newH >= viewHeight) {
            newH = viewHeight - newY;
        }
        if (newH < 0) {
            newH = 0;
        }
        // Source region, size never negative.
        int newSrcW = width;
        int newSrcH = height;
        if (newSrcW < 0) {
            newSrcW = 0;
        }
        if (newSrcH < 0) {
            newSrcH = 0;
        }
        // setClip replaces whatever clip an earlier helper left.
        graphics.setClip(newX, newY, newW, newH);
        graphics.clipRect(newX, newY, newW, newH);
        try {
        	graphics.drawRegion(sprite.image, regionX, regionY, newSrcW, newSrcH, transform, clipX, clipY, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Uses the same clipping as drawSpriteClipped, for the whole image with no transform or
     * region.
     */
    public static void drawImage(final Layer sprite, final int x, final int y) {
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        final int clipX = x + offsetX;
        final int clipY = y + offsetY;
        int newX = clipX;
        int newY = clipY;
        int newW = sprite.width;
        int newH = sprite.height;
        if (newX < clipLeft) {
            newW -= abs(newX - clipLeft);
            newX = clipLeft;
        }
        if (newY < clipTop) {
            newH -= abs(newY - clipTop);
            newY = clipTop;
        }
        if (newX + newW >= viewWidth) {
            newW = viewWidth - newX;
        }
        if (newW < 0) {
            newW = 0;
        }
        if (newY + newH >= viewHeight) {
            newH = viewHeight - newY;
        }
        if (newH < 0) {
            newH = 0;
        }
        graphics.setClip(newX, newY, newW, newH);
        graphics.clipRect(newX, newY, newW, newH);
        graphics.drawImage(sprite.image, clipX, clipY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Returns null so callers can write layer = freeImage(layer). A Layer whose image is already
     * null is not subtracted again.
     */
    public static Layer freeImage(final Layer image) {
        if (image == null) {
            return image;
        }
        if (image.image != null) {
            memoryUsed -= image.width * image.height * 2;
            image.image = null;
        }
        return null;
    }

    /**
     * Mode 1 jumps so the point sits at the viewport centre. Mode 2 steps by scrollSpeed once the
     * gap exceeds 8 and otherwise stays put, and any other mode closes half the gap on each call.
     * Each axis is then clamped.
     */
    public static void moveCamera(final int mapX, final int mapY, final int mode) {
    	// Calculate x.
        final int x = (mapX * zoom) >> 8;
        final int y = (mapY * zoom) >> 8;
        final int destX = x - (viewportWidth >> 1);
        switch (mode) {
            case 1: {
                cameraX = destX;
                break;
            }
            case 2: {
                if (abs(destX - cameraX) > 8) {
                    if (destX > cameraX) {
                        cameraX += scrollSpeed;
                        break;
                    }
                    cameraX -= scrollSpeed;
                    break;
                }
                break;
            }
            default: {
                // With cameraX 0 and destX 100 this gives 50, then 75, then 87.
                cameraX = (cameraX + destX) >> 1;
                break;
            }
        }
        // The upper clamp runs first, so when the map is narrower than the viewport the lower
        // clamp wins and cameraX becomes minX. Example: mapWidth 300, viewportWidth 176 and point
        // x 250 give destX 162, which is clamped to 124.
        if (cameraX > mapWidth - viewportWidth) {
            cameraX = mapWidth - viewportWidth;
        }
        if (cameraX < minX) {
            cameraX = minX;
        }
    	// Calculate y.
        final int destY = y - (viewportHeight >> 1);
        switch (mode) {
            case 1: {
                cameraY = destY;
                break;
            }
            case 2: {
                if (abs(destY - cameraY) > 8) {
                    if (destY > cameraY) {
                        cameraY += scrollSpeed;
                        break;
                    }
                    cameraY -= scrollSpeed;
                    break;
                }
                break;
            }
            default: {
                cameraY = (cameraY + destY) >> 1;
                break;
            }
        }
        if (cameraY > mapHeight - viewportHeight) {
            cameraY = mapHeight - viewportHeight;
        }
        if (cameraY < minY) {
            cameraY = minY;
        }
    }
    
    /**
     * Both endpoints go through the world-to-screen mapping, and screenX and screenY are left
     * holding the x,y end.
     */
    public static void drawWorldLine(final int x, final int y, final int fromX, final int fromY, final int color) {
        final int x2 = originX + ((fromX * zoom) >> 8) - cameraX;
        final int y2 = originY + ((fromY * zoom) >> 8) - cameraY;
        screenX = originX + ((x * zoom) >> 8) - cameraX;
        screenY = originY + ((y * zoom) >> 8) - cameraY;
        drawLine(screenX, screenY, x2, y2, color);
    }

    public static void drawLine(final int x, final int y, final int fromX, final int fromY, final int color) {
        final int clipX = offsetX + x;
        final int clipY = offsetY + y;
        final int clipFromX = offsetX + fromX;
        final int clipFromY = offsetY + fromY;
        // Clips to the whole view. The width is viewWidth - clipLeft because viewWidth is an edge,
        // e.g. 176 - 10 gives 166.
        graphics.setClip(clipLeft, clipTop, viewWidth - clipLeft, viewHeight - clipTop);
        graphics.clipRect(clipLeft, clipTop, viewWidth - clipLeft, viewHeight - clipTop);
        graphics.setColor(color);
        graphics.drawLine(clipX, clipY, clipFromX, clipFromY);
    }
    
    /**
     * Only the position is scaled; width and height stay in screen pixels.
     */
    public static void fillWorldRect(final int x, final int y, final int width, final int height, final int color) {
        screenX = originX + ((x * zoom) >> 8) - cameraX;
        screenY = originY + ((y * zoom) >> 8) - cameraY;
        fillRect(screenX, screenY, width, height, color);
    }
    
    public static void fillRect(final int x, final int y, final int w, final int h, final int color) {
        final int clipX = offsetX + x;
        final int clipY = offsetY + y;
        int newX = clipX;
        int newY = clipY;
        int newW = w;
        int newH = h;
        if (newX < clipLeft) {
            newW -= abs(newX - clipLeft);
            newX = clipLeft;
        }
        if (newY < clipTop) {
            newH -= abs(newY - clipTop);
            newY = clipTop;
        }
        if (newX + newW >= viewWidth) {
            newW = viewWidth - newX;
        }
        if (newW < 0) {
            newW = 0;
        }
        if (newY + newH >= viewHeight) {
            newH = viewHeight - newY;
        }
        if (newH < 0) {
            newH = 0;
        }
        // The fill covers the unclipped rectangle, and the clip set here limits which pixels are
        // painted.
        graphics.setClip(newX, newY, newW, newH);
        graphics.setColor(color);
        graphics.fillRect(clipX, clipY, w, h);
    }
    
    // Draw a frame, request a repaint, wait for it to be serviced and yield to other
    // threads. The frame is drawn here, so one flushed from inside GameLogic.paint (busy dots, the
    // level rating) shows at once. The static draw helpers use this Graphics.
    public static void flushFrame() {
        // Takes a new Graphics for buffer each frame, so buffer must already exist, which run
        // ensures through sizeChanged. serviceRepaints blocks until paint has copied buffer to the
        // screen.
        graphics = buffer.getGraphics();
        GameLogic.paint();
        if (instance != null) {
            instance.repaint();
        }
        instance.serviceRepaints();
        Thread.yield();
    }
    
	/**
	 * Used by drawText around its full-screen clip.
	 */
	private static void saveClip()
    {
    	savedClipX = graphics.getClipX();
    	savedClipY = graphics.getClipY();
    	savedClipW = graphics.getClipWidth();
    	savedClipH = graphics.getClipHeight();
    }
    
    private static void restoreClip()
    {
    	graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Typing 9527 arms the cheat; digits then '#' jump to a level ('#' alone advances).
    private static int[] cheatCode = {GameCanvas.KEY_NUM9, GameCanvas.KEY_NUM5, GameCanvas.KEY_NUM2, GameCanvas.KEY_NUM7};
    /**
     * Next key needed to continue the sequence; cheatDigits collects the level number typed while
     * armed.
     */
    private static int cheatExpect = cheatCode[0];
    private static int cheatIndex = 0;
    private static boolean cheatArmed = false;
    private static int cheatDigits = 0;

	/**
	 * A mismatched key resets the sequence without counting as its first key, so 9 9 5 2 7 does
	 * not arm. While armed, a key equal to cheatExpect advances the sequence instead of being
	 * taken as a digit, so a 9 right after arming moves cheatIndex to 1.
	 */
	private static void checkCheat(int keyCode)
	{
		if (cheatExpect == keyCode)
		{
			++cheatIndex;
			if (cheatIndex >= cheatCode.length)
			{
				cheatArmed = true;
				cheatIndex = 0;
			}
		}
		else
		{
			if (cheatArmed)
			{
				if (keyCode >= GameCanvas.KEY_NUM0 && keyCode <= GameCanvas.KEY_NUM9)
				{
					// Digits are added only while the total is below 10, so at most two count. 1,
					// 2, 3 gives 12, and a leading 0 leaves the total at 0.
					if (cheatDigits == 0)
					{
						cheatDigits = keyCode - GameCanvas.KEY_NUM0;
					}
					else if (cheatDigits < 10)
					{
						cheatDigits = (cheatDigits * 10) + (keyCode - GameCanvas.KEY_NUM0);
					}
				}
				if (keyCode == KEY_POUND)
				{
					cheatArmed = false;
					// A total of 0, from '#' alone or from only zeros, advances one level instead.
					if (cheatDigits == 0)
					{
						GameLogic.advanceLevel();
					}
					else
					{
						GameLogic.goToLevel(cheatDigits);
					}
					cheatDigits = 0;
				}
			}
			else
			{
				cheatIndex = 0;
			}
		}

		cheatExpect = cheatCode[cheatIndex];
	}

    /**
     * Each recognised key sets its own bit in keysHeld. The negative device codes use 0x1-0x40,
     * and -11 sets 0x100 as well as the 0x40 of -7. Digits 1-9 use 0x1000-0x100000, 0 uses
     * 0x200000, '*' 0x400000 and '#' 0x800000. Every key, listed or not, goes to checkCheat first.
     */
    public final void keyPressed(final int keyCode) {
        checkCheat(keyCode);
    	switch (keyCode) {
            case -11: {
                keysHeld |= 0x100;
                keysHeld |= 0x40;
                return;
            }
            case -7: {
                keysHeld |= 0x40;
                return;
            }
            case -6: {
                keysHeld |= 0x20;
                return;
            }
            case -5: {
                keysHeld |= 0x10;
                return;
            }
            case -4: {
                keysHeld |= 0x8;
                return;
            }
            case -3: {
                keysHeld |= 0x4;
                return;
            }
            case -2: {
                keysHeld |= 0x2;
                return;
            }
            case -1: {
                keysHeld |= 0x1;
                return;
            }
            case KEY_POUND: {
                keysHeld |= 0x800000;
                return;
            }
            case KEY_STAR: {
                keysHeld |= 0x400000;
                return;
            }
            case GameCanvas.KEY_NUM0: {
                keysHeld |= 0x200000;
                return;
            }
            case GameCanvas.KEY_NUM1: {
                keysHeld |= 0x1000;
                return;
            }
            case GameCanvas.KEY_NUM2: {
                keysHeld |= 0x2000;
                return;
            }
            case GameCanvas.KEY_NUM3: {
                keysHeld |= 0x4000;
                return;
            }
            case GameCanvas.KEY_NUM4: {
                keysHeld |= 0x8000;
                return;
            }
            case GameCanvas.KEY_NUM5: {
                keysHeld |= 0x10000;
                return;
            }
            case GameCanvas.KEY_NUM6: {
                keysHeld |= 0x20000;
                return;
            }
            case GameCanvas.KEY_NUM7: {
                keysHeld |= 0x40000;
                return;
            }
            case GameCanvas.KEY_NUM8: {
                keysHeld |= 0x80000;
                return;
            }
            case GameCanvas.KEY_NUM9: {
                keysHeld |= 0x100000;
                return;
            }
        }
    }
    
    /**
     * Clears the bits that keyPressed set. Releasing -11 also clears 0x40, even while -7 is still
     * down.
     */
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -11: {
                keysHeld &= ~0x100;
                keysHeld &= ~0x40;
                return;
            }
            case -7: {
                keysHeld &= ~0x40;
                return;
            }
            case -6: {
                keysHeld &= ~0x20;
                return;
            }
            case -5: {
                keysHeld &= ~0x10;
                return;
            }
            case -4: {
                keysHeld &= ~0x8;
                return;
            }
            case -3: {
                keysHeld &= ~0x4;
                return;
            }
            case -2: {
                keysHeld &= ~0x2;
                return;
            }
            case -1: {
                keysHeld &= ~0x1;
                return;
            }
            case KEY_POUND: {
                keysHeld &= ~0x800000;
                return;
            }
            case KEY_STAR: {
                keysHeld &= ~0x400000;
                return;
            }
            case GameCanvas.KEY_NUM0: {
                keysHeld &= ~0x200000;
                return;
            }
            case GameCanvas.KEY_NUM1: {
                keysHeld &= ~0x1000;
                return;
            }
            case GameCanvas.KEY_NUM2: {
                keysHeld &= ~0x2000;
                return;
            }
            case GameCanvas.KEY_NUM3: {
                keysHeld &= ~0x4000;
                return;
            }
            case GameCanvas.KEY_NUM4: {
                keysHeld &= ~0x8000;
                return;
            }
            case GameCanvas.KEY_NUM5: {
                keysHeld &= ~0x10000;
                return;
            }
            case GameCanvas.KEY_NUM6: {
                keysHeld &= ~0x20000;
                return;
            }
            case GameCanvas.KEY_NUM7: {
                keysHeld &= ~0x40000;
                return;
            }
            case GameCanvas.KEY_NUM8: {
                keysHeld &= ~0x80000;
                return;
            }
            case GameCanvas.KEY_NUM9: {
                keysHeld &= ~0x100000;
                return;
            }
        }
    }
    
    /**
     * keysHeld is updated by key events; the other three are snapshots that updateKeys takes once
     * per frame.
     */
    public static int keysHeld = 0;
    public static int keysOld = 0;
    public static int keysPrev = 0;
    public static int keysPressed = 0;
    
    /**
     * keysPressed holds keys down this frame but not last frame: keysOld 0x10 and keysPrev 0x14
     * give 0x4.
     */
    private static void updateKeys() {
        // The shift must come before the new snapshot, or keysOld would equal keysPrev and no
        // press would show.
        keysOld = keysPrev;
        keysPrev = keysHeld;
        keysPressed = keysPrev & ~keysOld;
    }

	public static void resetKeys() {
		keysPrev = keysOld = keysPressed = keysHeld = 0;
	}
    
	/**
	 * Reads into buffer in chunks of bufferSize until it is full or the stream ends, then closes
	 * the stream; a 1200-byte buffer takes 512, 512 and 176. Any exception, including one from a
	 * null stream, ends reading, and the count so far is returned.
	 */
	public static int readFully(final InputStream is, final byte[] buffer) {
		int read = 0;
		int dataRead = 0;
		try {
            final DataInputStream input = new DataInputStream(is);
            final byte[] chunk = new byte[bufferSize];
            while ((read = input.read(chunk, 0, (buffer.length - dataRead > bufferSize) ? bufferSize : (buffer.length - dataRead))) != -1) {
            	System.arraycopy(chunk, 0, buffer, dataRead, read);
            	dataRead += read;
            	if (dataRead >= buffer.length) {
            		break;
            	}
            }
            input.close();
		}
		catch (Exception ex) {}
		return dataRead;
	}

	private static int bufferSize = 512;
	/**
	 * Returns 0 if opening the resource throws.
	 */
	public static int readResource(final String path, final byte[] buffer) {
		try {
			return GameCanvas.readFully(GameLogic.openResource(path), buffer);
		}
		catch (Exception ex) {
			return 0;
		}
	}
	
	/**
	 * When false, playMusic and playSound return false without stopping what is already playing.
	 */
	public static boolean soundEnabled = true;
	/**
	 * The last player given to playMusic. It is stopped before another starts, so only one music
	 * track plays at a time.
	 */
	public static AudioPlayer currentMusic = null;
	
	/**
	 * Returns null for a null path or when AudioPlayer.load fails, and the file extension picks
	 * MIDI or WAV.
	 */
	public static AudioPlayer loadMusic(final String path) {
		if (path == null) {
			return null;
		}
		AudioPlayer player = new AudioPlayer();
		player.resourcePath = path;
		if (!player.load()) {
			return null;
		}
		return player;
	}
	
	public static boolean playMusic(AudioPlayer player, int loopCount) {
		if (!soundEnabled) {
			return false;
		}
		if (player == null) {
			return false;
		}
		if (currentMusic != null) {
			currentMusic.stop();
		}
		// currentMusic is set even when play fails.
		boolean result = player.play(loopCount);
		currentMusic = player;
		return result;
	}
	
	public static boolean stopMusic(AudioPlayer player) {
		if (player == null) {
			return false;
		}
		// currentMusic keeps its reference after this stop.
		player.stop();
		return true;
	}
	
	public static AudioPlayer releaseMusic(AudioPlayer player) {
		if (player == null) {
			return null;
		}
		// Returns null so callers can clear their field. currentMusic may still hold the released
		// player, and its stop then returns false.
		player.release();
		return null;
	}

	public static SoundPlayer currentSound = null;

	/**
	 * Returns null when SoundPlayer.load fails.
	 */
	public static SoundPlayer createSoundPlayer(final int id) {
		SoundPlayer player = new SoundPlayer();
		player.resourceId = id;
		if (!player.load()) {
			return null;
		}
		return player;
	}

	public static boolean playSound(SoundPlayer player, int loopCount) {
		if (!soundEnabled) {
			return false;
		}
		if (player == null) {
			return false;
		}
		// As with music, one sound plays at a time.
		if (currentSound != null) {
			currentSound.stop();
		}
		boolean result = player.play(loopCount);
		// currentSound is set even when play fails.
		currentSound = player;
		return result;
	}

	public static boolean stopSound(SoundPlayer player) {
		if (player == null) {
			return false;
		}
		player.stop();
		return true;
	}

	public static SoundPlayer releaseSound(SoundPlayer player) {
		if (player == null) {
			return null;
		}
		// Returns null so callers can clear their field in one assignment.
		player.release();
		return null;
	}

    /**
     * Created on the first drawText call and used for all text.
     */
    public static Font defaultFont;

	/**
	 * Every call returns a new TextBox from createTextStyle whatever the path, and graphics must
	 * already be set.
	 */
	public static TextBox loadTextStyle(String path) {
		return createTextStyle();
	}

	private static TextBox createTextStyle()
    {
        TextBox fontDef = new TextBox();
        final Font f = graphics.getFont();
        f.getHeight();
        f.charWidth('M');
        return fontDef;
    }

	/**
	 * Draws the current contents of the shared textBuffer, so callers fill it first, and returns
	 * its width in pixels. Alignment comes from the static TextBox.align, shared by all styles;
	 * with align 2, x is the right edge of the text.
	 */
	public static int drawText(TextBox fontDef, int x, int y) {
		if (defaultFont == null) {
			defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		graphics.setFont(defaultFont);

		// Anchor: top-left, top-centre or top-right. Any other style keeps top-left.
		int anchor = Graphics.TOP | Graphics.LEFT;
		switch (TextBox.align) {
		case 0:
			anchor = Graphics.TOP | Graphics.LEFT;
			break;
		case 1:
			anchor = Graphics.TOP | Graphics.HCENTER;
			break;
		case 2:
			anchor = Graphics.TOP | Graphics.RIGHT;
			break;
		}
		final int oldColor = graphics.getColor();
		String text = new String(textBuffer);
        saveClip();
        // A fixed 240x320 clip keeps text from being cut by a rectangle a draw helper left. The
        // earlier clip and colour are restored afterwards.
        graphics.setClip(0, 0, 240, 320);
		// Text is black for GameLogic.altMessageBox and white for any other style.
		final int textColour = fontDef == GameLogic.altMessageBox ? 0x000000 : 0xFFFFFF;
		graphics.setColor(textColour);
		graphics.drawString(text, x, y, anchor);
        restoreClip();
		graphics.setColor(oldColor);
		return graphics.getFont().stringWidth(text);
	}

	public static TextBox freeTextStyle(TextBox fontDef) {
		if (fontDef == null) {
			return null;
		}
        // Frees the style's sprite, requests garbage collection and returns null for the caller to
        // store.
        fontDef.sprite = freeImage(fontDef.sprite);
		System.gc();
		return null;
	}
}
