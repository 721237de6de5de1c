/*
 * Provides a modal dialog for choosing a map background image from the file store's "Maps"
 * directory, uploading new JPG, JPEG or GIF files into it, or deleting one of its files. The
 * constructor builds a sorted list seeded with a "none" entry. It then posts a task through the
 * conduit that fetches the directory listing and hands the names back to the Swing event thread,
 * which fills the list and preselects the current background. Selection changes enable OK and
 * Remove only when the chosen path differs from the starting background. Uploads and deletions
 * report busy, not-busy, status and error events to listeners registered on the shared event
 * handler. After the modal dialog closes, callers can read okPressed and getBackgroundGraphic.
 */
package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.SortedListModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

class BackgroundSelectionDialog extends MVPDialog implements MVEventSource, ListSelectionListener
{
    public static LabelResource _labels = LabelResourceManager.getLabelResource("Label");
    static String MAP_LOCATION = "Maps";
    /**
     * Localized "None" in angle brackets; selecting this entry maps to an empty background path in
     * getBackgroundGraphic.
     */
    static String BACKGROUND_NONE = "<" + LabelResourceManager.getLabelResource("Label").getString("None") + ">";
	
	String _folder;
	OutputConduit _conduit;
	/**
	 * Holds bare file names relative to MAP_LOCATION, plus the BACKGROUND_NONE entry.
	 */
	MVPList _list = new MVPList(new SortedListModel(), "BackgroundSelectionList", null);
	MVPButton _okButton, _removeButton;
	/**
	 * Set only by onOk; Cancel and closing the window leave it false.
	 */
	boolean _okPressed = false;
	/**
	 * Starting background path, for example "Maps/forest.jpg", or empty for none; the selection is
	 * compared against it.
	 */
	String _background;
    MVEventHandler _handler = new MVEventHandler();
	

	protected BackgroundSelectionDialog(JFrame parent, OutputConduit conduit, final String folder, String background)
	{
		super(parent);
		_folder = folder;
		_conduit = conduit;
        _background = background;

		setTitle(_labels.getString("SelectBackground"));

		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        new MVPLabel("BackgroundSelection", _list);
        _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _list.addListSelectionListener(this);
        ((SortedListModel)_list.getModel()).addItem(BACKGROUND_NONE);
		contentPane.add(new JScrollPane(_list), BorderLayout.CENTER);

		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
		// Stays disabled until valueChanged sees a selection different from the starting
		// background.
		_okButton.setEnabled(false);
		_okButton.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					onOk();
				}
			});
		panel.add(_okButton);

		MVPButton button = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
		button.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
		panel.add(button);

		_removeButton = new MVPButton("Remove");
		_removeButton.setEnabled(false);
		_removeButton.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					onRemove();
				}
			});
		panel.add(_removeButton);

		button = new MVPButton("Browse...");
		button.addActionListener(new ActionListener()
			{
				@Override
                public void actionPerformed(ActionEvent e)
				{
					onBrowse();
				}
			});
		panel.add(button);

		contentPane.add(panel, BorderLayout.SOUTH);

		setDefaultCloseOperation(MVPDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		setModal(true);
		// Packing first gives the dialog its final size, so the centring call below can use it.
		pack();

		setLocationRelativeTo(parent);

		// The directory listing is fetched inside a posted task, so the constructor returns
		// without waiting on the network call.
		_conduit.post(new Runnable()
			{
				@Override
                public void run()
				{
					try
					{
						// kick off the network operation
						final Element fileStoreElements = _conduit.callMethod("fileStore", "getDirList",
							new ListElem().add(MAP_LOCATION));

						// start creating the full list of files
						final Vector files = new Vector(fileStoreElements.getNumChildren(), 1);

						// Each element under the reply's "files" child is taken as a plain file
						// name.
						ElementIterator i = fileStoreElements.getChild("files").iterator();
						while (i.hasNext())
						{
							files.addElement(i.next().stringValue());
						}

						// update the list
						SwingUtilities.invokeLater(new Runnable()
							{
								@Override
                                public void run()
								{
									((SortedListModel)_list.getModel()).addItems(files);
									// The listener is detached while the existing background is
									// preselected, so this programmatic selection does not run
									// valueChanged.
									_list.removeListSelectionListener(BackgroundSelectionDialog.this);
                                    
                                    // Strips the "Maps/" prefix to match list entries, e.g.
                                    // "Maps/forest.jpg" becomes "forest.jpg"; an empty background
                                    // selects BACKGROUND_NONE instead.
                                    _list.setSelectedValue(
                                        _background.length() > 0 ?
                                        _background.substring(MAP_LOCATION.length() + 1) :
                                        BACKGROUND_NONE,
                                        true);
                                    
                                    _list.addListSelectionListener(BackgroundSelectionDialog.this);
									_list.revalidate();
									_list.repaint();
								}
							});
					}
					catch (MethodException ex) { }
				}
			});
	}


    @Override
    public boolean eventOccurred(Object source, Object data, int type)
    {
        // The dialog also calls this on itself to broadcast its own busy and status events to
        // registered listeners.
        return _handler.eventOccurred(source, data, type);
    }


	public void registerForEvent(int type, MVEventListener listener)
	{
		_handler.registerForEvent(type, listener);
	}


	public void unregisterForEvent(int type, MVEventListener listener)
	{
		_handler.unregisterForEvent(type, listener);
	}


    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        // Example: starting background "Maps/a.gif" with "b.gif" selected gives "Maps/b.gif", so
        // OK is enabled. Reselecting "a.gif" disables both buttons.
        if (!getBackgroundGraphic().equals(_background))
        {
            _okButton.setEnabled(true);
            // Remove applies only to a real file, never to the BACKGROUND_NONE entry.
            if (getBackgroundGraphic().length() > 0)
                _removeButton.setEnabled(true);
            else
                _removeButton.setEnabled(false);
        }
        else
        {
            _okButton.setEnabled(false);
            _removeButton.setEnabled(false);
        }
    }


    protected String getBackgroundGraphic()
    {
        // Returns "" when nothing is selected or "none" is selected; otherwise it returns "Maps/"
        // plus the name, e.g. "forest.jpg" becomes "Maps/forest.jpg".
        String backgroundFile = "";
        if (_list.getSelectedValue() != null)
            backgroundFile = _list.getSelectedValue().equals(BACKGROUND_NONE)
            ? ""
            : MAP_LOCATION + "/" + (String)_list.getSelectedValue();
        return backgroundFile;
    }

    
	protected boolean okPressed()
	{
		return _okPressed;
	}


	protected void onBrowse()
	{
		JFileChooser chooser = new JFileChooser();
		try
		{
			// Opens in the last saved upload directory; if that setting cannot be read, the
			// chooser keeps its default directory.
			chooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.MapDirectory").stringValue()));
		}
		catch (GetDataException ex) { }
		chooser.setDialogTitle(_labels.getString("NewBackground"));

		FileFilter filter = new FileFilter()
			{
				@Override
                public boolean accept(File f)
				{
					// Directories are accepted so the user can still navigate through them.
					if (f.isFile())
					{
						String end = f.getName().toLowerCase();
						if (end.endsWith(".jpg")
							|| end.endsWith(".jpeg")
							|| end.endsWith(".gif"))
							return true;
						return false;
					}
					else
						return true;
				}


				@Override
                public String getDescription()
				{
					return _labels.getString("JPGAndGIFImages");
				}
			};

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		chooser.addChoosableFileFilter(filter);

		if (chooser.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), _labels.getString("Create")) == JFileChooser.APPROVE_OPTION)
		{
			Hashtable data = new Hashtable(1);
			// Saves the directory the user browsed to, so the next browse starts there.
			data.put("LocalSettings.MapDirectory", new StringElem(chooser.getCurrentDirectory().getPath()));
			_conduit.setData(data, new SetDataAdapter());

			final File[] files = chooser.getSelectedFiles();
			if (files.length > 0)
			{
				// The wait cursor and busy state last until the final event-thread task, after all
				// files are processed.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// make sure the parent disables its buttons
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);

				// execute post in another thread so we don't hold up the current thread
				_conduit.post(new Runnable()
					{
						@Override
                        public void run()
						{
							// keeps track of the files that upload successfully
							Vector newFiles = new Vector(files.length, 1);

							// Each file is uploaded on its own, so one failure does not stop the
							// rest.
							for (int i = 0; i < files.length; i++)
							{
								FileInputStream in = null;
								try
								{
									eventOccurred(BackgroundSelectionDialog.this,
										_labels.getString("UploadingFile") + ": " + files[i].getName(),
										MVEventListener.EVENT_STATUSMESSAGE);
									in = new FileInputStream(files[i]);
									// start the transaction to upload the file
									MapElem fileElements = new MapElem();
									fileElements.addChild("fileName", new StringElem(
										MAP_LOCATION + "/" + files[i].getName()));
									// The reply supplies the transaction id used for every
									// following block and the block size the server accepts.
									Element response = _conduit.callMethod(
										"fileStore", "startPutTransaction", new ListElem().add(fileElements));
									Element transactionId = response.getChild("transactionId");
									int transferSize = response.getChild("transferSize").intValue();
									long fileSize = files[i].length();
									long numBytesRead = 0;
									// Example: fileSize 2500 and transferSize 1000 send blocks of
									// 1000, 1000 and 500 bytes, with numBytesRead going 0, 1000,
									// 2000, 3000.
									while (numBytesRead < fileSize)
									{
										byte[] block = new byte[Math.min(transferSize,
											(int)(fileSize - numBytesRead))];
										in.read(block);
										MapElem putNextElements = new MapElem();
										putNextElements.addChild("transactionId", transactionId);
										putNextElements.addChild("data", new ObjectElem(block));
										_conduit.callMethod("fileStore", "putNext",
											new ListElem().add(putNextElements));
										numBytesRead = numBytesRead + transferSize;
									}
									in.close();
	
									// if we got here without an exception then the upload was successful
									newFiles.addElement(files[i].getName());
									eventOccurred(BackgroundSelectionDialog.this,
										_labels.getString("FinishedUploadingFile") + ": " + files[i].getName(),
										MVEventListener.EVENT_STATUSMESSAGE);
								}
								catch (Exception ex)
								{
									// Closes the stream if the failure happened after it was
									// opened.
									if (in != null)
										try { in.close(); } catch (Exception closeEx) { }
									// report the failure for this file and go on with the rest
									eventOccurred(BackgroundSelectionDialog.this, _labels.getString("ErrorUploadingFiles") + ": " +
										files[i].getName(), MVEventListener.EVENT_ERRORMESSAGE);
									// Copied into a final local so the event-thread task can show
									// which file failed.
									final String failedName = files[i].getName();
									SwingUtilities.invokeLater(new Runnable()
										{
											@Override
											public void run()
											{
												JOptionPane.showMessageDialog(BackgroundSelectionDialog.this,
													_labels.getString("ErrorUploadingFiles") + "\n  " +
													failedName, _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
											}
										});
								}
							}

							// Runs once after every file has been tried, whether or not any upload
							// succeeded.
							SwingUtilities.invokeLater(new Runnable()
								{
										@Override
                                        public void run()
									{
										// if we successfully uploaded any files then add them to the list
										if (newFiles.size() > 0)
										{
											((SortedListModel)_list.getModel()).addItems(newFiles);
											// Selecting the first new name triggers valueChanged,
											// which enables OK when it differs from the starting
											// background.
											_list.setSelectedValue(newFiles.firstElement(), true);
											_list.revalidate();
											_list.repaint();
										}

										// The cursor is restored and the not-busy event sent even
										// when no upload succeeded.
										setCursor(Cursor.getDefaultCursor());

										// reenable parent buttons
										eventOccurred(BackgroundSelectionDialog.this, new String(),
											MVEventListener.EVENT_NOTBUSY);
									}
								});
						}
					});
			}
		}
	}


	protected void onRemove()
	{
        // Remove is enabled only for a real file, so this path starts with "Maps/" and the
        // substring calls below yield the bare name.
        String backgroundFile = getBackgroundGraphic();

		// do we really want to delete this file?
		if (JOptionPane.showConfirmDialog(this,
			MessageFormat.format(_labels.getString("ConfirmFileRemoval"),
            backgroundFile.substring(MAP_LOCATION.length() + 1)), _labels.getString("Remove"), JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// make sure the parent disables its buttons
			eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);

			try
			{
				// The deletion runs on the calling thread, so the dialog waits for this call to
				// finish.
				_conduit.callMethod("fileStore", "deleteFile", new ListElem().add(new StringElem(backgroundFile)));

                eventOccurred(this, _labels.getString("FileRemoved") + ": " +
                    backgroundFile.substring(MAP_LOCATION.length() + 1), MVEventListener.EVENT_STATUSMESSAGE);

				// remove the file from the list
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
                    public void run()
					{
						// The index is captured before removal so a neighbour can be selected.
						// Example: removing index 2 of 3 items leaves a maximum index of 1, so
						// index 1 is selected.
						int selectedIndex = _list.getSelectedIndex();
						((SortedListModel)_list.getModel()).removeItem(_list.getSelectedValue());
						_list.revalidate();
						_list.repaint();
						// Both buttons are cleared first; the selection set below runs
						// valueChanged, which enables them again if the new entry qualifies.
						_okButton.setEnabled(false);
						_removeButton.setEnabled(false);
						int maxIndex = _list.getModel().getSize() - 1;
						if (selectedIndex > maxIndex)
							selectedIndex = maxIndex;
						_list.setSelectedIndex(selectedIndex);
						_list.requestFocusInWindow();

						setCursor(Cursor.getDefaultCursor());

						// enable parent buttons
						eventOccurred(BackgroundSelectionDialog.this, new String(),
							MVEventListener.EVENT_NOTBUSY);
					}
				});
			}
			catch (Exception ex)
			{
				// On failure the list is left unchanged and only the busy state is undone.
				eventOccurred(this, _labels.getString("ErrorRemovingFile") + ": " +
                    backgroundFile, MVEventListener.EVENT_ERRORMESSAGE);
				setCursor(Cursor.getDefaultCursor());

				// enable parent buttons
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
			}
		}
	}


	protected void onOk()
	{
		// Records acceptance before disposal so the caller can check okPressed after the modal
		// dialog returns.
		_okPressed = true;
		dispose();
	}


	@Override
	protected void onDialogClose()
	{
		// Closing the window acts like Cancel, leaving _okPressed false.
		dispose();
	}
}
