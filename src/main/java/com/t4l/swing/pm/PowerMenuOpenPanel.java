/*
 * Builds the document-opening side of the power menu: a LocationSubpanel holding sections for open
 * windows, recent documents, standard folders (outside the sandbox), stored custom folders, an
 * optional K12Share section and a final "add location" row, plus footer browse and authenticate
 * buttons. Every section reports selections through the one shared commitListener, which either
 * raises an existing window or opens the chosen documents in the application frame and hides the
 * menu. Custom folders are kept as bookmark strings in roaming preferences under
 * "projectMenu.customDoc" plus a slot number, and the menu's custom-doc index marks the slot the
 * next added folder will use.
 */
package com.t4l.swing.pm;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPaneUI;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.OpenWindowListLocation;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.JLink;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PowerMenuOpenPanel {
	LocationSubpanel openSubpanel;
	LocationSubpanel.LocationSection googleDriveSection;
	LocalizedButton browseButton;
	LocalizedButton k12AuthenticateButton;
	PowerMenuPanel pMenu;
	K12ShareSidebarLocation k12ShareLoc;
	/**
	 * Windows take priority: if any selected location is an open window, that window is raised and
	 * the rest of the selection is ignored. Otherwise each non-directory is opened and makes the
	 * result true. A directory is opened only when it is a K12Share project, with prefix use
	 * switched on first, and it does not change the result, so a selection of only such projects
	 * returns false.
	 */
	IOLocationListListener commitListener = new IOLocationListListener() {
		@Override
		public boolean locationChosen(IOLocation[] locations, ListSelectionType listSelectType) {
			// check out the windows
			for (int i = 0; i < locations.length; i++) {
				if (locations[i] instanceof OpenWindowListLocation.WindowLocation) {
					pMenu.setVisible(false);
					OpenWindowListLocation.WindowLocation w = (OpenWindowListLocation.WindowLocation) locations[i];
					w.getFrame().toFront();
					return true;
				}
			}

			// open any documents
			boolean returnValue = false;
			for (int i = 0; i < locations.length; i++) {
				if (! locations[i].isDirectory()) {
					returnValue = true;
					pMenu.setVisible(false);
					pMenu.getApplicationFrame().open(locations[i]);
				} else {
					if (locations[i] instanceof K12ShareProjectLocation) {
						try {
							K12ShareProjectLocation k12Loc = (K12ShareProjectLocation) locations[i];

							k12Loc.setUsePrefix(true);
							pMenu.getApplicationFrame().open(k12Loc);
						} catch (Throwable e) {
							// A failure opening one K12Share project is printed and the loop goes
							// on with the remaining locations.
							e.printStackTrace();
						}
					}
				}
			}
			return returnValue;
		}
	};

	@SuppressWarnings("serial")
	public PowerMenuOpenPanel(PowerMenuPanel powerMenu, final SuffixIOLocationFilter fileFilter) {
		this(powerMenu, fileFilter, true);
	}
	public PowerMenuOpenPanel(PowerMenuPanel powerMenu, final SuffixIOLocationFilter fileFilter, boolean showK12Share) {
		pMenu = powerMenu;

		// the browse location
		browseButton = new LocalizedButton("WebBlenderProjectMenu.browse");

		// recent docs
		final RecentDocumentListLocation recentDocs = new RecentDocumentListLocation();

		// sections on left (currently opened documents in 0th spot)
		openSubpanel = new LocationSubpanel();
		// The open-windows section is added first, so it sits at index 0, and it takes no file
		// filter.
		openSubpanel.addSection(PowerMenu.CURRENTLY_OPENED_DOCUMENTS, true, new OpenWindowListLocation(), new Dimension(110, 110), PowerMenu.CURRENTLY_OPENED_DOCUMENTS_EMPTY, null, commitListener);
		openSubpanel.addSection(PowerMenu.RECENTLY_OPENED_DOCUMENTS, true, recentDocs, new Dimension(110, 110), PowerMenu.RECENTLY_OPENED_DOCUMENTS_EMPTY, fileFilter, commitListener);
		// Standard folders are skipped entirely while the sandbox is active, and each one is added
		// only when its configured path is non-null and exists; only the Google Drive section is
		// kept in a field.
		if (! Sandbox.isActive()) {
			if (SystemConfiguration.mydocuments != null && BetterFile.exists(SystemConfiguration.mydocuments))
				openSubpanel.addSection(PowerMenu.MY_DOCUMENTS, true, new FileLocation(new File(SystemConfiguration.mydocuments)), new Dimension(110, 110), PowerMenu.MY_DOCUMENTS_EMPTY, fileFilter, commitListener);
			if (SystemConfiguration.desktop != null && BetterFile.exists(SystemConfiguration.desktop))
				openSubpanel.addSection(PowerMenu.DESKTOP, true, new FileLocation(new File(SystemConfiguration.desktop)), new Dimension(110, 110), PowerMenu.DESKTOP_EMPTY, fileFilter, commitListener);
			if (SystemConfiguration.googledrive != null && BetterFile.exists(SystemConfiguration.googledrive))
				googleDriveSection = openSubpanel.addSection(PowerMenu.GOOGLE_DRIVE, true, new FileLocation(new File(SystemConfiguration.googledrive)), new Dimension(110, 110), PowerMenu.GOOGLE_DRIVE_EMPTY, fileFilter, commitListener);
		}
		pMenu.cleanCustomDirectories();
		// Custom folders get their own filter built from the same suffixes; the override only
		// delegates to the superclass.
		IOLocationFilter fileFilter2 = new SuffixIOLocationFilter(fileFilter.getSuffixes(), true, false) {
			public IOLocation filter(IOLocation loc) {
				return super.filter(loc);
			}
		};
		// Slots 0 to 49 are scanned, and a slot whose bookmark resolves to null is skipped, so
		// gaps are allowed. Each restored folder gets a removable header tied to its slot number,
		// and the index is set to the last filled slot: with slots 2 and 7 filled it ends at 7 and
		// is bumped to 8 below, so a new folder never overwrites a restored one.
		for (int i = 0; i < 50; i++) {
			String bookmarkString = SecurityScopedBookmark.resolveBookmarkString(PreferenceManager.roaming.getString("projectMenu.customDoc" + i, null));
			if (bookmarkString != null) {
				File customDirectory = new File(bookmarkString);
				LocationSubpanel.Header header = new LocationSubpanel.Header(new LocalizedString.Basic(customDirectory.getName()), true, true, openSubpanel, powerMenu.new RemoveListener(i)); 
				openSubpanel.addSection(header, new FileLocation(customDirectory), new Dimension(110, 110), fileFilter2, PowerMenu.CUSTOM_DIR_EMPTY, commitListener);
				powerMenu.getCustomDocIndex().setValue(i);
			}
		}
		powerMenu.getCustomDocIndex().increment();

		// k12 share
		if (showK12Share && K12SharePreference.isSupported()) {
			// add the k12share section
			k12ShareLoc = IOLocationFactory.getK12ShareSidebarLocation(false, null);
			// With no location from the factory no section is added now, but a blank location is
			// created below so registration and the authenticate button still have one to work
			// with.
			if (k12ShareLoc != null) {
				pMenu.addK12ShareSection(pMenu.getApplicationFrame(), openSubpanel, fileFilter, k12ShareLoc, commitListener, -1, new Dimension(110, 110));
			}
			
			// add the authentication stuff
			if (k12ShareLoc == null) {
				k12ShareLoc = new K12ShareSidebarLocation();
			}
			MyK12ShareLocationPaneUI.registerK12ShareSidebar(k12ShareLoc);
			// When the sidebar saves, a missing K12Share section is added (with the k12ShareLoc
			// field) just before the last section, which is the add-location row appended later in
			// this constructor; an existing section is instead pointed at a location created from
			// the saved sidebar. Credentials errors are dropped silently, other IO errors are
			// logged, and recent documents are flushed either way.
			NovelSidebar.addSaveListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					K12ShareSidebarLocation newK12ShareLoc = (K12ShareSidebarLocation) e.getSource();
					LocationSubpanel.LocationSection k12ShareOpenSection = pMenu.getK12ShareOpenSection();
					if (k12ShareOpenSection == null) {
						pMenu.addK12ShareSection(pMenu.getApplicationFrame(), openSubpanel, fileFilter, k12ShareLoc, commitListener, openSubpanel.getSectionCount() - 1, new Dimension(110, 110));
					} else {
						try {
							k12ShareOpenSection.setLocation(newK12ShareLoc.createIOLocation(null));
						} catch (IOException e1) {
							if (! (e1 instanceof CredentialsException))
								ErrorManager.println(e1);
						}
					}
					recentDocs.flush();
				}
				
			});

			// add the k12 authentication button
			k12AuthenticateButton = new LocalizedButton("WebBlenderProjectMenu.k12Authenticate");
			k12AuthenticateButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					IOLocationFactory.doK12ShareAuthentication(pMenu.getApplicationFrame(), k12ShareLoc);
				}
			});
		}
		
		// Lets the user pick a folder, stores its bookmark in the current slot and inserts a
		// section for it before the add-location row, and also before the K12Share section when
		// there is one: with 6 sections and a K12Share section the index is 4. After the index
		// passes 50 the link that fired the event is disabled.
		final ActionListener addLocationListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File chosenFile = MiscFileDialog.openFolderDialog(null, pMenu.getApplicationFrame(), "Choose custom location");
				if (chosenFile != null) {
					String bookmarkString = SecurityScopedBookmark.getBookmarkString(chosenFile.getAbsolutePath());
					PreferenceManager.roaming.setString("projectMenu.customDoc" + pMenu.getCustomDocIndex(), bookmarkString);
					LocationSubpanel.Header header = new LocationSubpanel.Header(new LocalizedString.Basic(chosenFile.getName()), true, true, openSubpanel, pMenu.new RemoveListener(pMenu.getCustomDocIndex().intValue())); 
					LocationSubpanel.LocationSection k12ShareOpenSection = pMenu.getK12ShareOpenSection();
					int index = (k12ShareOpenSection != null) ? openSubpanel.getSectionCount() - 2 : openSubpanel.getSectionCount() - 1;
					openSubpanel.insertSection(header, new FileLocation(chosenFile), new Dimension(110, 110), PowerMenu.CUSTOM_DIR_EMPTY, fileFilter2, commitListener, index);
					pMenu.getCustomDocIndex().increment();
					if (pMenu.getCustomDocIndex().intValue() > 50) {
						JLink link = (JLink) e.getSource();
						link.setEnabled(false);
					}
				}
			}
		};
		JPanel emptyPanel = new JPanel();
		emptyPanel.setOpaque(false);
		// The add-location row is added last among the constructor's sections, which the insert
		// index above depends on.
		openSubpanel.addSection(new LocationSubpanel.Header("WebBlenderProjectMenu.addLocation", "WebBlenderProjectMenu.addLocationTip", addLocationListener), emptyPanel, new LocalizedString.Basic(""));

		// the browse button
		pMenu.addFooterControl(browseButton, 4, openSubpanel);

		// the authentication link
		if (showK12Share && K12SharePreference.isSupported()) {
			new MiscAWT.Invocation<Boolean>() {
				@Override
				public Boolean invoke() {
					return K12SharePreference.isEnabled();
				}
			};
			// Unlike the browse button, this one is shown only under the K12Share-enabled
			// condition.
			pMenu.addFooterControl(k12AuthenticateButton, 4, openSubpanel, PowerMenu.K12SHARE_ENABLED_CONDITION);
		}
		
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The open is deferred to a later event-queue turn. The menu hides only when
				// something was opened or an error other than a user cancel was logged; a cancel
				// leaves it open.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						WindowManager.preparingDialog();
						try {
							boolean hasOpened = pMenu.getApplicationFrame().openLocal();
							if (!hasOpened) return;
							pMenu.setVisible(false);
						} catch (UserCancelledException ce) {
						} catch (Exception e) {
							ErrorManager.println(e);
							pMenu.setVisible(false);
						}
					}
				});
			}
		});
	}
	
	public LocationSubpanel getBody() {
		return openSubpanel;
	}

	/**
	 * Null when the Google Drive section was not added (sandbox active, or path null or missing).
	 */
	public LocationSubpanel.LocationSection getGoogleDriveSection() {
		return googleDriveSection;
	}

	public LocalizedButton getBrowseButton() {
		return browseButton;
	}
	
	public IOLocationListListener getCommitListener() {
		return commitListener;
	}
}
