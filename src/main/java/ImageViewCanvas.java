/*
 * Shows a single image full screen. It decodes the image from a ready Image, a stream or a byte
 * array, in that order of preference, and tries RawImage decoding of the bytes when the platform
 * decoder fails. The image is drawn centred on (offsetX, offsetY). Arrow keys move that point by a
 * sixth of the canvas, clamped so the image edge never comes inside the screen edge. FIRE
 * recentres and '*' rescales. Canvas size is read on the first paint, and a failed load sends the
 * display back to the navigator's current list.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for viewing images with pan and zoom functionality.
 * Supports various image formats including raw pixel data.
 */
public final class ImageViewCanvas extends Canvas {

    /**
     * When true, the first paint switches to full-screen mode, then clears this flag and lays out
     * again for the new size.
     */
    private boolean fullScreen;
    private AppState owner;
    private Image image;
    private int imageHeight;
    private int imageWidth;
    private int canvasHeight;
    private int canvasWidth;
    private int halfImageHeight;
    private int halfImageWidth;
    /**
     * Screen position of the image centre, because drawImage is anchored HCENTER | VCENTER.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Pan step of one sixth of the canvas, for example 40 pixels on a 240-wide screen.
     */
    private int stepX;
    private int stepY;
    private boolean initialized = false;

    public ImageViewCanvas(AppState owner, byte[] data, InputStream stream,
                           Image preloaded, boolean fullScreen) {
        System.gc();
        this.owner = owner;
        loadImage(data, stream, preloaded);
        this.fullScreen = fullScreen;
        if (!fullScreen) {
            // A caller passing false gets full-screen mode set at once, before the first paint.
            setFullScreenMode(true);
        }
    }

    private void loadImage(byte[] data, InputStream stream, Image preloaded) {
        try {
            System.gc();
            if (preloaded != null) {
                image = preloaded;
            } else if (stream != null) {
                image = Image.createImage(stream);
                if (image == null) {
                    throw new Exception();
                }
            } else if (data != null) {
                image = Image.createImage(data, 0, data.length);
                if (image == null) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            // Try as raw RGB image
            try {
                // Raw decoding needs the byte array. With only a stream, the null data throws here
                // and image becomes null.
                RawImage raw = new RawImage();
                raw.decode(data, 0, data.length);
                image = Image.createRGBImage(raw.pixels, raw.width,
                        raw.height, false);
            } catch (Throwable t) {
                image = null;
            }
        } catch (Throwable t) {
            image = null;
        } finally {
            // Clears the navigator's reference to the data whatever the outcome, and the stream is
            // closed.
            owner.navigator.data = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        // Sizes are updated only when an image was obtained.
        updateImageSize();
    }

    protected final void paint(Graphics g) {
        if (fullScreen) {
            setFullScreenMode(true);
        }
        if (!initialized) {
            updateLayout();
            initialized = true;
        }
        if (image != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            g.drawImage(image, offsetX, offsetY,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // With no image, paint hands the display back to the list instead of drawing.
            AppState.setDisplay(owner.navigator.currentList);
        }
        // This second layout uses the full-screen size, and the repaint draws with it.
        if (fullScreen) {
            fullScreen = false;
            updateLayout();
            repaint();
        }
    }

    private void updateLayout() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        stepX = canvasWidth / 6;
        stepY = canvasHeight / 6;
        offsetX = canvasWidth / 2;
        offsetY = canvasHeight / 2;
    }

    private void updateImageSize() {
        if (image != null) {
            imageWidth = image.getWidth();
            halfImageWidth = imageWidth / 2;
            imageHeight = image.getHeight();
            halfImageHeight = imageHeight / 2;
        }
    }

    private void panHorizontal(int direction) {
        offsetX += direction;
        if (direction > 0) {
            // Positive moves shift the image right, and the left edge stops at x=0. With canvas
            // 240, image 600 (half 300) and step 40, a centre of 280 moves to 320, whose left edge
            // 20 is past 0, so it becomes 300.
            if (offsetX - halfImageWidth > 0) {
                offsetX = halfImageWidth;
            }
        } else {
            // Negative moves stop the right edge at the canvas edge: here the centre cannot go
            // below 240 - 300 = -60.
            if (offsetX + halfImageWidth < canvasWidth) {
                offsetX = canvasWidth - halfImageWidth;
            }
        }
    }

    private void panVertical(int direction) {
        offsetY += direction;
        if (direction > 0) {
            // Same clamping vertically, against the top at 0 and the bottom at canvasHeight.
            if (offsetY - halfImageHeight > 0) {
                offsetY = halfImageHeight;
            }
        } else {
            if (offsetY + halfImageHeight < canvasHeight) {
                offsetY = canvasHeight - halfImageHeight;
            }
        }
    }

    private void handleKey(int code) {
        // Key codes pass through the application's mapKey before matching.
        int keyCode = AppState.app.mapKey(code);
        switch (keyCode) {
            case -7:
            case -6:
                // Codes -7 and -6 both return to the navigator's current list.
                AppState.setDisplay(owner.navigator.currentList);
                break;
            case LEFT:
                // Pans only when the image is wider than the canvas; otherwise the return skips
                // the repaint.
                if (canvasWidth < imageWidth) panHorizontal(stepX);
                else return;
                break;
            case FIRE:
                offsetX = canvasWidth / 2;
                offsetY = canvasHeight / 2;
                break;
            case UP:
                if (canvasHeight < imageHeight) panVertical(stepY);
                else return;
                break;
            case RIGHT:
                if (canvasWidth < imageWidth) panHorizontal(-stepX);
                else return;
                break;
            case DOWN:
                if (canvasHeight < imageHeight) panVertical(-stepY);
                else return;
                break;
            default:
                if (keyCode == KEY_STAR) {
                    // scale the image to fit the screen
                    updateLayout();
                    try {
                        if (image.getHeight() > image.getWidth()) {
                            // A taller image gets the canvas height. A wider one gets the height
                            // matching the canvas width: 800x600 on a 240-wide screen gives
                            // 600*240/800 = 180.
                            image = ImageScaler.scale(image, 0, getHeight());
                        } else {
                            int h = image.getHeight() * getWidth() / image.getWidth();
                            image = ImageScaler.scale(image, 0, h);
                        }
                        // A failed scale leaves the old image and sizes, though updateLayout above
                        // has already recentred the view.
                        updateImageSize();
                    } catch (Exception e) {
                    }
                }
                break;
        }
        repaint();
    }

    protected final void keyPressed(int code) {
        handleKey(code);
    }

    /**
     * Repeats are ignored, so a held key pans only once.
     */
    protected final void keyRepeated(int code) {
        // Not handled
    }

    protected final void keyReleased(int code) {
        // Not handled
    }
}
