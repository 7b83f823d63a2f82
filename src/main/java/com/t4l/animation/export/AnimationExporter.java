/*
 * Exports an animation as a movie. A subclass writes it to a temporary file, and this class then
 * copies that file to the destination, renaming the destination when the written file's suffix
 * differs from it. exportMovie stores the animation, preferences, destination, task and size in
 * the shared properties table, and export reads them back. getDestination(String) returns the
 * stored destination, or asks the user with a save dialog when there is none. When the task
 * finishes and the destination is usable, a completion dialog is queued that can open the movie or
 * its folder.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.ScaledAnimation;
import com.t4l.animation.ScaledBricAwareAnimation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exporter;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.DialogManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.SubmitSessionLogComponent;
import com.t4l.swing.warning.Warning;
import com.t4l.swing.warning.WarningDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.FileDialog;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Export animations as a movie.
 *
 */
public abstract class AnimationExporter extends Exporter {

	/**
	 * Holds the chosen export type. exportMovie sets it from its settings string, and export reads
	 * it back through getExportSettings.
	 */
	private AnimationExportSettings animationExportSettings = new AnimationExportSettings();

	public AnimationExporter(ApplicationFrame<?> appFrame, Hashtable<String, Object> properties) {
		super(appFrame, properties);
	}

	public abstract Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs);

	public abstract boolean isMovieTypeEditable(String type);

	public abstract boolean editMovieType(String type, JFrame host, Animation animation,
			PreferenceManager prefs);

	/**
	 * Fills the properties table with every key that export reads. Width and height come from the
	 * animation itself, so the movie keeps the animation's own size. A null dest leaves
	 * getDestination(String) to show a save dialog.
	 */
	public IOLocation exportMovie(Animation animation, String settings, TaskDescription td, IOLocation dest, PreferenceManager prefs) {
		getExportSettings().setOption(settings);
		properties.put("document",animation);
		properties.put("preferences",prefs);
		properties.put("destination",dest);
		properties.put("taskDescription",td);
		properties.put("width",animation.getWidth());
		properties.put("height",animation.getHeight());

		return export(appFrame);
	}

	protected abstract IOLocation getDestination();


	@Override
	public final IOLocation export(Component comp) {
		// do anything that requires file dialogs as early as possible
		final boolean[] showFile = { false };
		// If the user cancels a save dialog reached through getDestination(String),
		// UserCancelledException leaves here before any task is created or any file is written.
		IOLocation dest = getDestination();

		Animation animation = (Animation) properties.get("document");
		TaskDescription taskDescription = (TaskDescription) properties
				.get("taskDescription");
		// Without a task from exportMovie, one is created and stored back, so the completion
		// callback reads the same task from properties.
		if (taskDescription == null) {
			taskDescription = appFrame.createTaskDescription("",
					Strings.Get("PixieExportDialog.fileDialogTitle"));
			properties.put("taskDescription", taskDescription);
		}

		PreferenceManager prefs = (PreferenceManager) properties
				.get("preferences");
		MovieToolkit.ExportType settings = getExportSettings().getOption();

		// These keys are read outside the try, so a missing width or height fails before any
		// export work starts.
		int width = ((Number) properties.get("width")).intValue();
		int height = ((Number) properties.get("height")).intValue();

		// Wraps the animation so its frames are painted at width by height. Bric-aware animations
		// get their own scaled wrapper type.
		if (animation instanceof BricAwareAnimation) {
			animation = new ScaledBricAwareAnimation(
					(BricAwareAnimation) animation, true, width, height, false);
		} else {
			animation = new ScaledAnimation(animation, true, width, height,
					false);
		}

		// Registers as a consumer of the destination's group, if it has one. The key is released
		// in the outer finally, whether the export succeeds or fails.
		Object locationConsumerKey = dest != null && dest.getGroup() != null ? dest.getGroup()
				.addConsumer()
				: null;
		try {
			// a K12Share project's name has no suffix: its extension is the file's
			String destSuffix = dest instanceof K12ShareProjectLocation ? ((K12ShareProjectLocation) dest)
					.getExtension() : MiscIO.getSuffix(dest.getName());
			String suffix = destSuffix;

			// Maps destination suffixes to the names passed to exportAsTempFile: "3gp" becomes
			// "3GPP" and "dv" becomes "DVC". destSuffix keeps the original, because the written
			// file is compared against it later.
			if (suffix.toUpperCase().equals("3GP")) {
				suffix = "3GPP";
			}
			if (suffix.toUpperCase().equals("DV")) {
				suffix = "DVC";
			}

			// DEFAULT is handed to the subclass as USER_CHOICE.
			if (settings == MovieToolkit.ExportType.DEFAULT) {
				settings = MovieToolkit.ExportType.USER_CHOICE;
			}

			TaskDescription uploadTask = null;
			// An upload subtask is created for a file on a different volume from the temp
			// directory, and for every non-file location. For a file on the same volume,
			// copyAndDelete gets a null task.
			if (dest instanceof FileLocation) {
				File file = ((FileLocation) dest).getFile();
				if (!MiscIO.isCommonVolume(file, FileManager.getTempDirectory())) {
					uploadTask = taskDescription.createSubTask();
				}
			} else {
				uploadTask = taskDescription.createSubTask();
			}

			File tempFile = exportAsTempFile(animation, taskDescription,
					suffix, settings, prefs, comp);
			try {
				String realSuffix = MiscIO.getSuffix(tempFile);
				// The subclass may write a different format from the one asked for. For example, a
				// destination "clip.avi" with a temp file "x.mp4" becomes "clip.mp4" and is then
				// made unique. The new file goes in the same parent folder, or in a new temp
				// folder when the sandbox is active. In the sandbox case showFile is set, so the
				// completion dialog offers Show File.
				if (!realSuffix.equalsIgnoreCase(destSuffix)) {
					String nameWithoutSuffix = MiscIO
							.getFileNameWithoutSuffix(dest.getName());

					if (Sandbox.isActive()) {
						File dir = FileManager.createTempFolder(nameWithoutSuffix);
						dest = new FileLocation(new File(dir.getAbsolutePath(),
								nameWithoutSuffix + "." + realSuffix));
						showFile[0] = true;
					} else {
						dest = dest.getParent().getChild(
								nameWithoutSuffix + "." + realSuffix);
					}
					dest = MiscIO.getUniqueFile(dest);

					// warn the user that we had to rename the file:
					taskDescription.addWarning(new Warning(
							new LocalizedString.Basic("VideoUpload.RenameWarning",
									dest.getName()), false));
				}

				dest.flush();
				// Deleting the existing file first makes the copy replace it.
				if (dest.exists()) { // replacing existing file
					dest.delete();
				}
				long time = System.currentTimeMillis();
				// A K12Share project gets the fixed extension "frames.mov" before upload, whatever
				// suffix was written.
				if (dest instanceof K12ShareProjectLocation) {
					((K12ShareProjectLocation) dest).setExtension("frames.mov");
				}
				MiscIO.copyAndDelete(tempFile, dest, uploadTask, comp);
				time = System.currentTimeMillis() - time;
				System.out.println("wrote/uploaded to " + dest.getPath() + " : "
						+ time + " ms");

			} finally {
				// Removes the temp file if the copy failed or left it behind.
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
			}
			taskDescription.finish();
		} catch (UserCancelledException t ) {
			// Cancellation reaches the caller with no error dialog, and the task is neither
			// finished nor cancelled. The finally below still releases the group consumer.
			throw t;
		} catch (Throwable t) {
			// Any other failure cancels the task and is shown to the user. export then returns
			// dest instead of throwing.
			taskDescription.cancel();
			ErrorDialog.show(t, false, true);
		} finally {
			if (locationConsumerKey != null) {
				dest.getGroup().releaseConsumer(locationConsumerKey);
			}
			// A K12Share project counts as written without checks. Any other destination must
			// exist and be non-empty.
			final boolean destIsValid = dest instanceof K12ShareProjectLocation
					|| (dest.exists() && dest.length() > 0);
			final IOLocation destIO = dest;

			// Only a finished task with a valid destination queues the completion dialog.
			if (taskDescription.isFinished() && destIsValid) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						// While a FileDialog is showing as a modal dialog, the runnable reposts
						// itself to the event queue, so the completion dialog waits until that
						// dialog closes.
						if (WindowManager
								.isModalDialogShowing(FileDialog.class)) {
							SwingUtilities.invokeLater(this);
							return;
						}
						// The task is read back when the runnable runs, so warnings added to it up
						// to that moment are included.
						TaskDescription taskDescription = (TaskDescription) properties
								.get("taskDescription");
						showPublishComplete(destIO,
								taskDescription.getWarnings(), showFile[0]);
					}
				});

			}
		}

		return dest;
	}

	/**
	 * Export an animation as a temp file.
	 * @param animation the animation to export.
	 */
	protected abstract File exportAsTempFile(Animation animation,
			TaskDescription taskDescription, String suffix,
			MovieToolkit.ExportType settings, PreferenceManager prefs, Component comp)
			throws MovieExportException;

	@Override
	protected AnimationExportSettings getExportSettings() {
		return animationExportSettings;
	}

	protected void showPublishComplete(final IOLocation exportedLoc,
			final Warning[] warnings, final boolean showFile) {

		DialogManager.showLater(appFrame, new Runnable() {

			public void run() {
				// Launch is offered for any non-null location except FTP. Show File is offered
				// only when showFile is set and the location is a FileLocation, which keeps the
				// FileLocation cast below valid.
				boolean launch = exportedLoc != null
						&& !(exportedLoc instanceof FTPLocation);

				LocalizedButton launchButton = new LocalizedButton("Launch");
				LocalizedButton okButton = new LocalizedButton("OK");
				LocalizedButton showButton = new LocalizedButton(
						"AnimationExporter.showFile");

				boolean submittableWarnings = WarningDialog.canSubmit(warnings);
				SubmitSessionLogComponent submit = new SubmitSessionLogComponent(
						"Publish Complete Warning",
						"Publish Complete Warning", true, null);

				LocalizedButton[] buttons;
				String text;

				if (launch) {
					if (showFile && exportedLoc instanceof FileLocation) {
						buttons = new LocalizedButton[] { launchButton,
								okButton, showButton };
					} else {
						buttons = new LocalizedButton[] { launchButton,
								okButton };
					}
					text = Strings.Get("FinishedMessage");
				} else {
					if (showFile && exportedLoc instanceof FileLocation) {
						buttons = new LocalizedButton[] { okButton, showButton };
					} else {
						buttons = new LocalizedButton[] { okButton };
					}
					text = Strings.Get("FinishedMessageNoLaunch");
				}
				// The warning header is shown only when at least one warning exists.
				String warningHeader = warnings.length == 0 ? null : Strings
						.Get("VideoExport.ErrorDescription");
				JComponent content = WarningDialog
						.createWarningContent(text,
								warningHeader, warnings, true);

				JComponent[] leftControls = new JComponent[0];
				// The session-log submit control appears only when logs can be uploaded and the
				// warnings can be submitted.
				if (SessionManager.canUploadSessionLog() && submittableWarnings) {
					leftControls = new JComponent[] { submit };
				}
				DialogFooter dialogFooter = new DialogFooter(leftControls,
						buttons, true, buttons[0]);

				QDialog dialog = new QDialog(appFrame,
						Strings.Get("FinishedExportingDialogTitle"),
						MessageDialog.INFORMATION_ICON, content, dialogFooter,
						true);
				dialog.pack();
				dialog.setLocationRelativeTo(appFrame);
				dialog.setVisible(true);
				// A failed launch only prints a message to standard error. A failure to open the
				// folder is reported to ErrorManager.
				if (dialog.getSelectedButton() == launchButton) {
					if (!OSTricks.open(exportedLoc)) {
						System.err.println(Strings.Get("OpenError",
								exportedLoc.getPath()));
					}
				} else if (dialog.getSelectedButton() == showButton) {
					try {
						File fileLocation = ((FileLocation) exportedLoc)
								.getFile();
						OSTricks.openFile(fileLocation.getParentFile());
					} catch (Throwable t) {
						ErrorManager.println(t);
					}
				}

			}
		});
	}

	/**
	 * Returns the stored destination when there is one. Otherwise it runs the save dialog on the
	 * event dispatch thread with fileType as the suggested format, and a one-element array carries
	 * the choice out of the runnable. A null choice means the user cancelled, so
	 * UserCancelledException is thrown.
	 */
	protected IOLocation getDestination(final String fileType) {
		IOLocation destProperty = (IOLocation) properties
				.get("destination");
		if (destProperty == null) {
			final IOLocation[] dest = { null };
			final Animation animation = (Animation) properties
					.get("document");
			MiscAWT.runInEventDispatchThread(true, new Runnable() {

				@Override
				public void run() {
					dest[0] = AnimationExportHandler.showSaveVideoDialog(appFrame,
							animation.getName(), fileType);
				}
			});

			if (dest[0] == null) {
				throw new UserCancelledException();
			}
			return dest[0];
		} else {
			return destProperty;
		}
	}

}
