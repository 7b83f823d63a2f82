/*
 * Writes an animation to a movie with MovieUtilities' writer and, when needed, converts the result
 * with its converter to the requested suffix. createUnconvertedMovie first adds each audio entry
 * as a track clipped to the animation's length. It then paints every frame into two reused images
 * and adds each frame with its duration. exportAsTempFile decides whether that movie must be
 * converted. getDestination and getExportFormats choose between the writer's own file type and the
 * converter's output types.
 */
package com.t4l.animation.export;

import com.t4l.animation.AbstractAnimation;
import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.MovieUtilities;
import com.t4l.animation.MovieWriter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.IsoUtils;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.Warning;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.JFrame;

/**
 * Export animations as a movie using the general movie tools
 * (e.g. {@link MovieUtilities#getWriter()}).
 * 
 */
public class GeneralAnimationExporter extends AnimationExporter {

	public GeneralAnimationExporter(ApplicationFrame<?> appFrame, Hashtable<String, Object> properties) {
		super(appFrame, properties);
	}

	@Override
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
		// Returns the video and audio descriptions followed by a null third element. The type and
		// preferences are ignored.
		Object[] result = { 
			Strings.Get("BricAnimationExporter.videoDescription"),
			Strings.Get("BricAnimationExporter.audioDescription"),
			null };
		return result;
	}

	@Override
	public boolean isMovieTypeEditable(String type) {
		// No movie type is editable, so editMovieType also returns false.
		return false;
	}

	@Override
	public boolean editMovieType(String type, JFrame host, Animation animation,
			PreferenceManager prefs) {
		return false;
	}

	@Override
	protected IOLocation getDestination() {
		IOLocation dest;
		// The converted type is offered only when direct writing is unavailable and a converter
		// exists that can output that type. Otherwise the writer's own type is used.
		if (! MovieUtilities.canWriteWithoutConverting() 
				&& MovieUtilities.getConverter()!=null 
				&& MovieUtilities.getConverter().getOutputFileTypes().contains(MovieUtilities.getConvertedFileType())) {
			dest = getDestination(MovieUtilities.getConvertedFileType());
		} else {
			dest = getDestination(MovieUtilities.getUnconvertedFileType());
		}
		return dest;
	}

	@Override
	protected File exportAsTempFile(Animation animation,
			TaskDescription taskDescription, String suffix,
			MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp)
			throws MovieExportException {
		// If the written movie is already a supported MP4/M4V, or of the type asked for while no
		// converter exists, it is returned without conversion.
		File tempMovie = createUnconvertedMovie(animation, taskDescription);

        if (!IsoUtils.isSupportedMP4orM4V(tempMovie) && (MovieUtilities.getConverter() != null || !suffix.equalsIgnoreCase(MovieUtilities.getUnconvertedFileType())))
        {
            String problem = null;
            // Each failed check ends the export with a MovieExportException naming the cause.
            // Output types are checked in lower case, so suffix "AVI" needs "avi" in the
            // converter's output list.
            if (MovieUtilities.getConverter() == null)
            {
                problem = "Couldn't obtain movie converter.";
            }
            else if (!MovieUtilities.getConverter().getOutputFileTypes().contains(suffix.toLowerCase()))
            {
                problem = "Converter (" + MovieUtilities.getConverter().getClass().getCanonicalName() 
                        + ") doesn't support the extension " + suffix + " for output.";
            }
            else if (!MovieUtilities.getConverter().getInputFileTypes().contains(MovieUtilities.getUnconvertedFileType()))
            {
                problem = "Converter (" + MovieUtilities.getConverter().getClass().getCanonicalName() 
                        + ") doesn't support the extension " + MovieUtilities.getUnconvertedFileType() + " for input.";
            }
            boolean canConvert = problem == null;
            if (!canConvert) {
                    throw new MovieExportException(problem);
            }

            TaskDescription.SubTaskDescription conversionTask = canConvert ? taskDescription.createSubTask(0) : null;
            try {
                if (canConvert) {
                        // On success the unconverted file is deleted and replaced by the converted
                        // one. A conversion exception is only logged, so the unconverted movie is
                        // returned with its original suffix.
                        File convertedFile = FileManager.createTempFile(-1, null, "convertedMovie", suffix, true);
                        try {
                                conversionTask.setNote(Strings.Get("BricAnimationExporter.Compressing"));
                                MovieUtilities.getConverter().convert(tempMovie, convertedFile, null, conversionTask);
                                tempMovie.delete();
                                tempMovie = convertedFile;
                        } catch (Exception e) {
                                ErrorManager.println(e);
                        }
                }
            } catch (IOException e) {
                    // A failure to create the converted temp file is wrapped as a
                    // MovieExportException, with the IOException as its cause.
                    MovieExportException e2 = new MovieExportException();
                    e2.initCause(e);
                    throw e2;
            }
        }

		return tempMovie;
	}

	/**
	 * Create a (temp) movie file from a given animation.
	 * 
	 * @param animation
	 *            the animation to use as a source.
	 * @param taskDescription
	 *            optional task for displaying on the gui
	 * 
	 * @return The unconverted movie.
	 * @throws MovieExportException
	 *             if the movie can't be written
	 */
	public static File createUnconvertedMovie(Animation animation,
			TaskDescription taskDescription) throws MovieExportException {
		// step 1: create a movie writer:
		if (animation == null) {
			// A null animation fails at once, before any temp file is made.
			throw new NullPointerException();
		}

		// A local task lets the steps below report progress even when the caller passes none.
		if (taskDescription == null) {
			taskDescription = new TaskDescription();
		}
		
		String type = MovieUtilities.getUnconvertedFileType();
		
		MovieWriter writer = MovieUtilities.getWriter();
		if (writer == null) {
			throw new MovieExportException("Unable to obtain movie writer.");
		}

		// step 2: create a temp file to write to:
		File file = null;
		try {
			// The temp file carries the writer's own type as its suffix.
			file = FileManager.createTempFile(-1, null, "unconvertedMovie",
					type, true);
		} catch (IOException ioe) {
			throw new MovieExportException("Unable to create temp movie file",
					ioe);
		}

		TaskDescription.SubTaskDescription videoTask = 
			taskDescription.createSubTask(0);

		// Keeps the latest per-sound or per-frame error, so it can become the cause if the file
		// ends up empty.
		Throwable rootCause = null;
		
		try {
			// The writer gets the animation's own size and a JPEG quality of 0.95.
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("width", animation.getWidth());
			options.put("height", animation.getHeight());
			options.put("jpeg-quality", .95f);
			writer.initialize(file, options);

			// add the audio chunks, if necessary:

			int ctr = 0;

			SortedSet<AudioEntry> audioEntries = AbstractAnimation.getAudioEntries(animation, false);
			if (audioEntries.size() > 0) {
				// Audio end times are clipped to the animation's length. With a 10 s animation, an
				// entry starting at 8 s and lasting 5 s is written as 8000 to 10000 ms. An entry
				// starting at 12 s gets a duration of -2000 and is skipped.
				int maxEndTimeMillis = (int) (animation.getLength() * 1000);

				TaskDescription.SubTaskDescription audioTask = 
					taskDescription.createSubTask(0);
				// With fewer than four sounds the bar is indeterminate instead of showing counted
				// progress.
				audioTask.setIndeterminate(audioEntries.size() < 4);
				Iterator<AudioEntry> iter = audioEntries.iterator();

				while (iter.hasNext()) {
					// Cancellation is checked before each sound is prepared.
					taskDescription.checkCancellation();
					AudioEntry entry = (AudioEntry) iter.next();
					ctr++;
					String note = Strings.Get("AudioExport.PreparingAudio", ctr,
							audioEntries.size());
					audioTask.setNote(note);
					audioTask.setProgress(ctr, audioEntries.size());

					try {
						File audioFile = AudioUtilities
								.getExportableAudioFile(entry, true,
										audioTask);
						int startTimeMillis = (int) (entry.getStartTime() * 1000);
						int endTimeMillis = (int) (startTimeMillis + entry
								.getDuration() * 1000);
						endTimeMillis = Math.min(endTimeMillis,
								maxEndTimeMillis);

						int duration = endTimeMillis - startTimeMillis;
						if (duration > 0) {
							writer.addAudioTrack(audioFile, startTimeMillis,
									endTimeMillis);
						}
					} catch (Exception e) {
						// A failing sound is logged and warned about, and the loop goes on with
						// the next one.
						ErrorManager.println(e);
						
						audioTask
								.addWarning(new Warning(
										new LocalizedString.Basic(
												"AudioExport.SingleSoundError",
												entry.getName()),
										new LocalizedString.Basic(
												"AudioExport.MultipleSoundError"),
										true));
						rootCause = e;
					}
				}
			}

			// step 3: add the video track:

			writer.addVideoTrack();
			// Two images are swapped after each frame, so the image just passed to addFrame is not
			// the one the next frame paints into. Both images are checked in by the finally below.
			BufferedImage currentImage = ImageUtilities.checkoutImage(animation
					.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB,
					true);
			BufferedImage lastImage = ImageUtilities.checkoutImage(animation
					.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB,
					true);
			try {
				for (int a = 0; a < animation.getFrameCount(); a++) {
					videoTask.checkCancellation();
					videoTask.setProgress(a, animation.getFrameCount());
					String note = Strings.Get(
							"QTVideoExport.WritingFrame", a + 1, animation
									.getFrameCount());
					videoTask.setNote(note);
					try {
						Graphics2D g = currentImage.createGraphics();
						// Clearing and then painting with SrcOver starts every frame from a blank
						// background. The image has no alpha channel, so the cleared pixels are
						// black.
						g.setComposite(AlphaComposite.Clear);
						g.fillRect(0, 0, currentImage.getWidth(),
								currentImage.getHeight());
						g.setComposite(AlphaComposite.SrcOver);
						animation.paint(g, a);
						g.dispose();
						// A timescale of 1000 gives the frame's duration in milliseconds, which is
						// passed on to addFrame.
						int frameDurationMillis = animation
								.getFrameLength(a, 1000);
						writer.addFrame(currentImage, frameDurationMillis, null);
						BufferedImage swap = lastImage;
						lastImage = currentImage;
						currentImage = swap;
					} catch (Exception e) {
						// A failed frame is logged and warned about, and the loop continues. The
						// images are still swapped, as on success.
						ErrorManager.println(e);
						videoTask
								.addWarning(new Warning(
										new LocalizedString.Basic(
												"VideoExport.SingleFrameError",
												"" + (a + 1)),
										new LocalizedString.Basic(
												"VideoExport.MultipleFrameError"),
										true));
						rootCause = e;
						BufferedImage swap = lastImage;
						lastImage = currentImage;
						currentImage = swap;
					}
				}
			} finally {
				ImageUtilities.checkinImage(currentImage);
				ImageUtilities.checkinImage(lastImage);
			}

			// step 4: finish the movie:
			String note = Strings.Get("VideoExport.Closing");
			videoTask.setNote(note);
			videoTask.setIndeterminate(true);

			// A missing or empty file means nothing usable was written, and the last recorded
			// error becomes the cause.
			if (file == null || file.length() == 0) {
				throw new IOException("Error writing movie.", rootCause);
			}
		} catch (IOException e) {
			throw new MovieExportException("Unable to export movie.", e);
		} finally {
			try {
				// The writer is closed on every path, including failures. An error while closing
				// is only logged.
				writer.close(false);
			} catch (IOException e) {
				ErrorManager.println(e);
			}
		}

		return file;
	}

	/**
	 * Not used.
	 * @param layout unused
	 */
	@Override
	public void install(InspectorLayout layout) {
		// not used
	}

	/**
	 * Not used.
	 */
	@Override
	public void updateControls() {
		// not used		
	}
	
	
	@Override
	public String getType() {
		// Returns the localized name of the movie export type.
		return Strings.Get("PixieExportDialog.type.movie");
	}

	
	@Override
	public String[] getExportFormats() {
		
		// Direct writing wins. Otherwise every converter output type is offered, and with no
		// converter only the writer's own type is listed.
		if(MovieUtilities.canWriteWithoutConverting()){
			return new String[]{MovieUtilities.getUnconvertedFileType()};
		}else if(MovieUtilities.getConverter()!=null){
			// Returns every output type of the converter, as an array sized from the same set.
			return MovieUtilities.getConverter().getOutputFileTypes().toArray(
					new String[MovieUtilities.getConverter().getOutputFileTypes().size()]);
		}else
		return new String[]{MovieUtilities.getUnconvertedFileType()};
	}




}
