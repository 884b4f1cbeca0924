/*
 * Parses a file of length-prefixed records into images, shows them one per screen, and writes them
 * back or out. loadPages reads entryCount records from the stream that AOWDecode_i0 opened, each a
 * byte, a signed 16-bit length and that many bytes, and keeps every non-empty one as the next
 * page. From a page the user can step forward, extract the page to a file beside the source, or
 * replace it. Replace returns to the browser in mode 1, which calls savePage with the chosen
 * file's bytes, and savePage then rewrites the whole source file. loadPages must run before the
 * other methods, because they index its arrays.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class PageViewer implements CommandListener {
	
	public String filePath;
    private Form pageForm;
    private Command replaceCommand;
    private Command extractCommand;
    private Command nextCommand;
	/**
	 * Holds the non-empty records in file order, indexed by page number rather than entry number.
	 */
	byte[][] pageData = null;
	/**
	 * Lengths of all entries as read; savePage uses them only to tell which entries carry a page.
	 */
	short[] entryLengths = null;
    short[] pageLengths;
    int pageIndex;
    int pageCount;
    int entryCount;
	String errorMessage = "Неверный формат";

	public final void loadPages() {
		pageIndex = 0;
		int page = 0;
		pageData = new byte[pageCount][];
		pageLengths = new short[pageCount];
		entryLengths = new short[entryCount];
		try {
			for (int i = 0; i < entryCount; i++) {
				AOWDecode_i0.inputStream.readByte();  // skip first byte
				entryLengths[i] = AOWDecode_i0.inputStream.readShort();
				// A zero or negative length holds no data, so it takes no page and the next record
				// follows directly.
				if (entryLengths[i] > 0) {
					pageLengths[page] = entryLengths[i];
					pageData[page] = new byte[pageLengths[page]];
					AOWDecode_i0.inputStream.readFully(pageData[page]);
					page++;
				}
			}
			AOWDecode_i0.inputStream.close();
			AOWDecode_i0.fileConnection.close();
			// A file with no non-empty entry has no page to show.
			if (page > 0) {
				showPage(this);
			} else {
				AOWDecode_i0.showAlert(errorMessage);
			}
		} catch (IOException e) {
			AOWDecode_i0.showAlert(errorMessage);
		}
	}

	public final void savePage(byte[] data) {
		// The length is stored as a signed 16-bit value, as loadPages reads it back, so larger
		// data does not fit.
		if (data.length > Short.MAX_VALUE) {
			AOWDecode_i0.showAlert(errorMessage);
			return;
		}
		// Only the current page is swapped, and entryLengths keeps the old length, which serves
		// only as a flag that the entry has data.
		pageLengths[pageIndex] = (short)data.length;
		pageData[pageIndex] = data;
		try {
            FileConnection file = (FileConnection)Connector.open(filePath);
            if (file.exists()) {
                file.delete();
            }
            file.create();
			int page = 0;
            DataOutputStream output = file.openDataOutputStream();
			for (int i = 0; i < entryCount; i++) {
				// Every record is written with a zero first byte, whatever byte was read there.
				output.writeByte(0);
				if (entryLengths[i] > 0) {
					output.writeShort(pageLengths[page]);
					output.write(pageData[page]);
					page++;
				} else {
					// Empty entries keep their original length value and get no data; for example,
					// a length of 0 is written as two zero bytes.
					output.writeShort(entryLengths[i]);
				}
			}
			// A final byte with the value 255 follows the last entry.
			output.write(255);
            output.close();
            file.close();
			// Vibrates for 1000 ms to signal success, then shows the page with its new data.
			AOWDecode_i0.display.vibrate(1000);
			showPage(this);
		} catch (IOException e) {
			AOWDecode_i0.showAlert(errorMessage);
		}
	}

	static void showPage(PageViewer viewer) {
		// The title is the page's file name, e.g. "i03.png" for page 3, and the extract command
		// uses it as the output name.
		viewer.pageForm = new Form("i0" + viewer.pageIndex + ".png");
		viewer.replaceCommand = new Command("Заменить", Command.SCREEN, 0);
		viewer.extractCommand = new Command("Извлечь", Command.SCREEN, 1);
		viewer.nextCommand = new Command(">>", Command.OK, 0);
		viewer.pageForm.addCommand(viewer.nextCommand);
		viewer.pageForm.addCommand(viewer.replaceCommand);
		viewer.pageForm.addCommand(viewer.extractCommand);
		viewer.pageForm.addCommand(new Command("Назад", Command.CANCEL, 0));
		viewer.pageForm.setCommandListener(viewer);
		// Decodes the page bytes as an image, so each page has to be data that Image.createImage
		// accepts.
		Image pageImage = Image.createImage(viewer.pageData[viewer.pageIndex], 0, viewer.pageLengths[viewer.pageIndex]);
		viewer.pageForm.append(pageImage);
		AOWDecode_i0.display.setCurrent(viewer.pageForm);
	}

    public final void commandAction(Command c, Displayable d) {
		if (c == nextCommand) {
			// Wraps from the last loaded page back to 0.
			pageIndex = (pageIndex < pageCount - 1 && pageData[pageIndex + 1] != null) ? pageIndex + 1 : 0;
			showPage(this);
		} else if (c == replaceCommand) {
			// Mode 1 makes the next file picked in the browser replace this page through savePage.
			AOWDecode_i0.midlet.mode = 1;
			AOWDecode_i0.midlet.listFiles();
		} else if (c == extractCommand) {
			try {
				// Keeps the source file's folder, so the page is written next to the source file.
				String path = filePath.substring(0, filePath.lastIndexOf('/') + 1);
				FileConnection file = (FileConnection)Connector.open(path.concat(pageForm.getTitle()));
				if (file.exists()) {
					file.delete();
				}
				file.create();
				DataOutputStream output = file.openDataOutputStream();
				output.write(pageData[pageIndex]);
				output.close();
				file.close();
				AOWDecode_i0.showAlert("Успешно!");
			} catch (IOException e) {
				AOWDecode_i0.showAlert(errorMessage);
			}
		} else {
			// Reached only by the back command, the one other command on the form, and returns to
			// browsing in mode 0 so the next picked file is loaded.
			AOWDecode_i0.midlet.mode = 0;
			AOWDecode_i0.midlet.listFiles();
		}
    }

	/**
	 * Only stores the sizes; loadPages creates the arrays.
	 */
	public PageViewer(int pageCount, int entryCount) {
		this.pageCount = pageCount;
		this.entryCount = entryCount;
	}
}
