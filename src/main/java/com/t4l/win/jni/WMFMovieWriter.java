/*
 * Writes an MP4 movie through a native library that is loaded once per class, and only on Windows
 * 7 or later; each Java method forwards to a matching native call and turns a false result into an
 * IOException. `initialize` must run first: it opens the output file, fixes the frame size and
 * allocates the shared pixel buffer. `addFrame` reuses that buffer for every frame, converting
 * each image to packed RGB ints stored bottom-up. Frame and audio times are scaled from
 * milliseconds to 10,000 units per millisecond before crossing into native code.
 */
package com.t4l.win.jni;

import com.t4l.OSTricks;
import com.t4l.animation.MovieWriter;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WMFMovieWriter implements MovieWriter {

    /**
     * Becomes true only when the static block loads the library without error, so
     * `isPlatformSupported` needs both the OS check and a successful load.
     */
    private static boolean libAvailable = false;
    /**
     * Defaults used when `initialize` gets no width or height option; they also size
     * `imageBuffer`.
     */
    private int width = 640;
    private int height = 480;
    /**
     * Reset to zero by `initialize`, so native audio setup runs once per movie, on the first added
     * track.
     */
    private int audioTrackCount = 0;
    private int currentTrackIndex = 0;
    private TaskDescription audioWritingTD;

    static {
        // A failed load is only logged, so the class still loads and callers must check
        // `isPlatformSupported` before calling native methods.
        if (OSTricks.usingWindows7OrLater) {
            try {
                System.loadLibrary("WMFMovieWriter");
                libAvailable = true;
            } catch (Throwable t) {
                ErrorManager.println(t);
            }
        }
    }

    public boolean isSupportedPlatform() {
        return isPlatformSupported();
    }

    public static boolean isPlatformSupported() {
        return OSTricks.usingWindows7OrLater && libAvailable;
    }

    public String getOutputFileType() {
        return "mp4";
    }

    /**
     * Initialize the movie writer (required!)
     *
     * @param options:
     *            optional options:
     * 			  width (Integer): the width of each frame
     *            height (Integer): the height of each frame
     */
    public void initialize(File outputFile, Map<String,Object> options) throws IOException {

        String outputFileName = outputFile.getAbsolutePath();

        // The previous size is kept so the buffer is reallocated only on the first call or when
        // the size changes; 640x480 gives 307,200 ints.
        int oldWidth = this.width;
        int oldHeight = this.height;
        if (options != null) {
            if (options.containsKey("width")) {
                // The value is cast, so a non-Integer option throws ClassCastException.
                this.width = (Integer) options.get("width");
            }
            if (options.containsKey("height")) {
                this.height = (Integer) options.get("height");
            }
        }

        if (imageBuffer == null || oldWidth != this.width || oldHeight != this.height) {
            imageBuffer = new int[this.width * this.height];
        }

        audioTrackCount = 0;

        boolean success = initializeN(outputFileName);
        if (!success) {
            throw new IOException("Couldn't initialize WMFMovieWriter");
        }
    }

    /**
     * Closes the writer, finalizing data (etc.) to make a proper video file
     */
    public void close(boolean writeRemainingAudio) throws IOException {
    
        boolean success = closeN();
        if (!success) {
            throw new IOException("Couldn't finalize movie.");
        }
    }

    /**
     * One packed RGB int per pixel, reused for every frame; it stays null until `initialize` runs.
     */
    int[] imageBuffer;

    /**
     * Adds a single frame to the movie, using the given duration
     *
     * @param image			the image to add
     * @param durationMillis	duration of the video frame in milliseconds
     */
    public void addFrame(BufferedImage image, int durationMillis, Map<String,Object> options) throws IOException {
        
        // The result is 10,000 units per millisecond: 40 ms gives 400,000. The long cast keeps
        // large millisecond values from overflowing int.
        long duration = (long) durationMillis * (long) 10000;

        // 0xff00 sets only the green byte of a packed RGB pixel.
        if (image == null) {
            // no image: fill the frame with solid green
            for( int i = 0; i < imageBuffer.length; i++ )
            {
            	imageBuffer[i] = 0xff00;
            }
        } else {
            int imageType = image.getType();
            BufferedImage convertedImage = null;
            // Converting to TYPE_INT_RGB leaves one packed int per pixel in the data buffer, which
            // getElem below reads directly.
            // Images of another size are scaled to the configured frame size.
            if (imageType != BufferedImage.TYPE_INT_RGB || image.getWidth() != this.width || image.getHeight() != this.height) {
                convertedImage = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
                Graphics g = convertedImage.getGraphics();
                g.drawImage(image, 0, 0, this.width, this.height, null);
                image = convertedImage;
            }
            DataBuffer dataBuffer = image.getRaster().getDataBuffer();
            // After any conversion the buffer holds exactly width times height elements, so this
            // equals the frame height.
            int numRows = dataBuffer.getSize() / this.width;
            // copy rows in reverse order (bottom-up)
            int i, r, index, flippedIndex;
            // Rows are written in reverse: at height 480, source row 0 lands in row 479 and row
            // 479 in row 0.
            for (r = 0; r < numRows; r++) {
                for (i = 0; i < this.width; i++) {
                    index = (r * this.width) + i;
                    flippedIndex = ((numRows - r - 1) * this.width) + i;
                    imageBuffer[flippedIndex] = dataBuffer.getElem(index);
                }
            }
        }

        boolean success = addFrameN(imageBuffer, duration);
        if (!success) {
            throw new IOException("Couldn't add frame.");
        }
    }

    /**
     * Adds an audio track to the video.
     */
    public void addAudioTrack(File audioFile, int startTimeMillis, int endTimeMillis) throws IOException {

        // Native audio setup happens before the first track only; later tracks skip it until the
        // next `initialize`.
        if (audioTrackCount == 0) {
            initializeAudioN();
        }

        audioTrackCount++;

        // Same scaling as frame durations: a start of 1,500 ms becomes 15,000,000.
        long startTimeNanos = (long) startTimeMillis * (long) 10000;
        long endTimeNanos = (long) endTimeMillis * (long) 10000;

        System.out.println("WMF: add audio: " + startTimeNanos + " " + endTimeNanos + ", duration: " + (endTimeMillis - startTimeMillis));

        boolean success = addAudioTrackN(audioFile.getAbsolutePath(), startTimeNanos, endTimeNanos);
        if (!success) {
            throw new IOException("Couldn't add audio track.");
        }
    }

    public void addVideoTrack() throws IOException {
    
    	System.out.println("WMF: about to init video track");
        // Uses the current width and height, so it reflects whatever the last `initialize` set.
        boolean success = initializeVideoStreamN(width, height);
        System.out.println("WMF: returned from initVideoStreamN");
        if (!success) {
            throw new IOException("Couldn't initialize video stream.");
        }
    }

    private void updateStatus(int numFinishedAudioTracks) {
        this.currentTrackIndex = numFinishedAudioTracks + 1;
        String note = Strings.Get("AudioExport.WritingAudio", numFinishedAudioTracks, this.audioTrackCount);
        this.audioWritingTD.setNote(note);
        this.audioWritingTD.setProgress(numFinishedAudioTracks, audioTrackCount);
    }

    private native boolean initializeN(String fileName);
    private native boolean initializeVideoStreamN(int width, int height);
    private native boolean addFrameN(int[] pixels, long durationNanos);
    private native boolean initializeAudioN();
    private native boolean addAudioTrackN(String audioFileName, long startTimeNanos, long endTimeNanos);
    private native boolean writeAudioN();
    public native boolean testN();
    private native boolean closeN();

    /**
     * Writes 200 solid green frames of 40,000 ms each to bob.mp4 in the working directory at
     * 640x480, then closes the file without adding a video or audio track.
     */
    public static void main(String[] args) {
        WMFMovieWriter wmf = new WMFMovieWriter();
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("width", 640);
        options.put("height", 480);
        try {
            wmf.initialize(new File("bob.mp4"), options);
            int duration = 40000;
            System.out.println("duration: " + duration);
            for (int i = 0; i < 200; i++) {
                wmf.addFrame(null, duration, null);
            }
            wmf.close(false);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
