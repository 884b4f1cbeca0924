/*
 * Runs a phone file browser that lets the user pick a data file and hands it to a PageViewer.
 * Picking a title in the opening list fixes how many pages and entries the viewer expects and then
 * shows the file system roots. Picking a folder or ".." moves currentPath, and picking a file
 * opens it and leaves the connection and stream in public static fields. In mode 0 the viewer
 * parses the opened file; in mode 1, which PageViewer sets before calling listFiles again, the
 * whole file is read and passed to savePage as a replacement page.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class AOWDecode_i0 extends MIDlet implements CommandListener {
    private List fileList;
	private List mainList;
    private Command exitCommand;
    /**
     * Shared with PageViewer, which uses it to show its forms and alerts and to vibrate.
     */
    public static Display display;
    private Image folderIcon;
    private Image fileIcon;
    private Enumeration entries;
    private String currentPath;
    private static FileConnection currentConnection;
	public static AOWDecode_i0 midlet;
	/**
	 * 0 makes a chosen file load as a page set, 1 makes it replace the shown page; PageViewer sets
	 * 1 for its replace command and 0 for its back command.
	 */
	public int mode;
    /**
     * Opened in commandAction and then either read and closed by PageViewer.loadPages, or read and
     * closed here in mode 1.
     */
    public static DataInputStream inputStream;
    public static FileConnection fileConnection;
    private String rootUrl;
    /**
     * Serves both as the root path and as the folder suffix: entries ending with it count as
     * folders, and a currentPath equal to it means the roots are listed.
     */
    private String rootPath;
	/**
	 * Replaced each time a title is chosen in the main list, so that choice has to come before any
	 * file is opened.
	 */
	private PageViewer pageViewer;

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
			notifyDestroyed();
        } else if (d == mainList) {
			int pageCount = 0;
			int entryCount = 0;
			// Each of the three titles fixes how many entries the file is parsed with and how many
			// page slots are kept; for example, index 1 reads 90 entries into at most 59 slots.
			switch (mainList.getSelectedIndex()) {
				case 0:
					pageCount = 51;
					entryCount = 84;
					break;

				case 1:
					pageCount = 59;
					entryCount = 90;
					break;

				case 2:
					pageCount = 55;
					entryCount = 92;
					break;
			}
			pageViewer = new PageViewer(pageCount, entryCount);
			listFiles();
		} else if (selectedItem(this).toLowerCase().endsWith(rootPath) || selectedItem(this).equals("..")) {
            String selected = selectedItem(this);
			if (currentPath.equals(rootPath)) {
				currentPath = selected;
			} else if (selected.equals("..")) {
				// Searches from before the trailing slash, so "c/d/" finds the slash at index 1
				// and becomes "c/", while "c/" finds none and returns to the root.
				int lastSlashIndex = currentPath.lastIndexOf('/', currentPath.length() - 2);
				if (lastSlashIndex != -1) {
					currentPath = currentPath.substring(0, lastSlashIndex + 1);
				} else {
					currentPath = rootPath;
				}
			} else {
				currentPath += selected;
			}
			listFiles();
        } else {
            String filePath = rootUrl + currentPath + selectedItem(this);
            try {
                fileConnection = (FileConnection)Connector.open(filePath, Connector.READ);
                inputStream = fileConnection.openDataInputStream();
				// In mode 0 the stream stays open for loadPages, which closes it; in mode 1 the
				// file is read in full and closed here first.
				switch (mode) {
					case 0:
						pageViewer.filePath = filePath;
						pageViewer.loadPages();
						break;

					case 1:
                        // Sizes the buffer from the file size, so the whole file becomes the new
                        // page.
                        byte[] data = new byte[(int)fileConnection.fileSize()];
                        inputStream.readFully(data);
                        inputStream.close();
                        fileConnection.close();
						pageViewer.savePage(data);
						break;
				}
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Builds a fresh list on each call, showing the roots at the root path or else the current
     * folder's entries below a ".." item, with folders first and files after.
     */
    public final void listFiles() {
        fileList = new List(mainList.getTitle(), Choice.IMPLICIT);
        fileList.addCommand(exitCommand);
        fileList.setCommandListener(this);
        try {
			if (rootPath.equals(currentPath)) {
				entries = FileSystemRegistry.listRoots();
			} else {
				currentConnection = (FileConnection)Connector.open(rootUrl + currentPath, Connector.READ);
				entries = currentConnection.list();
				fileList.append("..", null);
			}
			// Holds non-folder names so they can be appended after all the folders.
			Vector fileVector = new Vector();
            while (entries.hasMoreElements()) {
                String entry = (String)entries.nextElement();
                if (entry.endsWith(rootPath)) {
                    fileList.append(entry, folderIcon);
                } else {
                    fileVector.addElement(entry);
                }
            }
            for (int i = 0; i < fileVector.size(); i++) {
                fileList.append((String)fileVector.elementAt(i), fileIcon);
            }
			if (currentConnection != null) {
				currentConnection.close();
			}
        } catch (IOException ignored) {
        }
        display.setCurrent(fileList);
    }

    /**
     * Returns the text of the chosen row in the file list.
     */
    private static String selectedItem(AOWDecode_i0 midlet) {
        return midlet.fileList.getString(midlet.fileList.getSelectedIndex());
    }

	/**
	 * Shows the message with no timeout, so it stays until the user dismisses it; PageViewer uses
	 * it for both errors and success.
	 */
	public static void showAlert(String str) {
		Alert alert = new Alert("Внимание", str, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

    protected final void startApp() {
        try {
			mainList = new List("AOWDecode_i0", Choice.IMPLICIT);
            mainList.append("Liberation Of Peru", Image.createImage("/res/icon.png"));
            mainList.append("Global Confederation", Image.createImage("/res/1.png"));
            mainList.append("Online", Image.createImage("/res/2.png"));
            exitCommand = new Command("Выход", Command.EXIT, 0);
			mainList.addCommand(exitCommand);
            display = Display.getDisplay(this);
			midlet = this;
			display.setCurrent(mainList);
            mainList.setCommandListener(this);
            folderIcon = Image.createImage("/res/Folder.png");
            fileIcon = Image.createImage("/res/File.png");
        } catch (IOException ignored) {
        }
        // Both paths start as "/", which is also the suffix that endsWith checks to spot folders.
        currentPath = "/";
		rootPath = currentPath;
        rootUrl = "file:///";
		mode = 0;
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
