/*
 * Runs the AOWDecode_i0 MIDlet headlessly in MicroEmulator and checks its screens by driving it
 * the way a user does. Before each test the emulator's file tree is wiped and the MIDlet is
 * started again. Tests then write containers and PNGs under C and steer the UI through pick and
 * fire. Both helpers first call current(), which waits until queued screen changes have run, so
 * every step sees the screen the previous step asked for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.file.FileSystemFileConnection;
import org.microemu.device.ui.CommandUI;

/**
 * Starts AOWDecode_i0 in MicroEmulator with no window and drives it as a user does. The file root
 * c/ lies under user.home, which the build points at target/home. Page i of a test container is a
 * PNG i + 1 pixels wide, so the width of the image shown tells which page it is.
 */
public class AOWDecodeTest {
    /**
     * Root c/ of the emulated file system, where tests place every file the MIDlet is meant to
     * find.
     */
    static final File C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
    // "Liberation Of Peru": 84 entries, of which 51 pages.
    static final int ENTRIES = 84, PAGES = 51;

    @Before
    public void start() throws Exception {
        // Removing filesystem/ as well as c/ means no file left by an earlier test shows up in a
        // listing.
        delete(C.getParentFile());
        FileSystemFileConnection.getRoot(null); // lays out the roots c/ and e/ anew
        // Each test gets a freshly started MIDlet, with the system class loader and the file
        // system implementation that FileSystemFileConnection serves.
        Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "AOWDecode_i0"});
    }

    @Test
    public void startShowsTheLayouts() throws Exception {
        List main = (List) current();
        assertEquals("AOWDecode_i0", main.getTitle());
        assertEquals(Arrays.asList("Liberation Of Peru", "Global Confederation", "Online"), items(main));
        assertNotNull(command("Выход"));
    }

    @Test
    public void browseListsFoldersBeforeFilesAndGoesUp() throws Exception {
        // mkdirs creates both sub/ and sub/deeper/, so deeper/ is the only entry inside sub/.
        new File(C, "sub/deeper").mkdirs();
        new File(C, "x").mkdir();
        new File(C, "y").mkdir();
        for (String file : new String[] {"a", "b", "c"}) {
            Files.write(new File(C, file).toPath(), new byte[1]);
        }
        pick("Liberation Of Peru");
        assertEquals(Arrays.asList("c/", "e/"), items((List) current()));
        pick("c/");
        java.util.List<String> listed = items((List) current());
        String kinds = "";
        for (String item : listed) {
            // Each item becomes one letter: ".." is ".", a name ending in "/" is D, anything else
            // is F. ".DDDFFF" therefore requires ".." first, then folders, then files; order
            // within a kind is left to containsAll.
            kinds += item.equals("..") ? "." : item.endsWith("/") ? "D" : "F";
        }
        assertEquals(".DDDFFF", kinds);
        assertTrue(listed.containsAll(Arrays.asList("sub/", "x/", "y/", "a", "b", "c")));
        pick("sub/");
        pick("deeper/");
        assertEquals(Arrays.asList(".."), items((List) current()));
        pick("..");
        assertEquals(Arrays.asList("..", "deeper/"), items((List) current()));
        // The first ".." returns to c/, the second to the root list.
        pick("..");
        pick("..");
        assertEquals(Arrays.asList("c/", "e/"), items((List) current()));
    }

    @Test
    public void openShowsPageZeroAndRejectsOtherFiles() throws Exception {
        Files.write(new File(C, "note.txt").toPath(), "not a container".getBytes());
        // A container with no pages still has all 84 entries, each with length 0, so it is
        // rejected like the plain text file.
        Files.write(new File(C, "blank.bin").toPath(), container(new byte[0][]));
        open();
        assertPage(0, 1);
        fire("Назад");
        pick("note.txt");
        assertEquals("Неверный формат", ((Alert) current()).getString());
        // Dismissing the alert has to bring the file list back, or the next pick fails its List
        // cast.
        fire("OK");
        pick("blank.bin");
        assertEquals("Неверный формат", ((Alert) current()).getString());
    }

    @Test
    public void nextGoesToPageOneAndWrapsFromTheLast() throws Exception {
        open();
        fire(">>");
        assertPage(1, 2);
        // From page 1, 50 more presses reach index 51, which wraps to page 0.
        for (int i = 1; i < PAGES; i++) {
            fire(">>");
        }
        assertPage(0, 1);
        // Two presses from page 0 return to page 0, so wrapping follows the opened container's own
        // page count, not PAGES.
        Files.write(new File(C, "two.bin").toPath(), container(new byte[][] {png(1), png(2)}));
        fire("Назад");
        pick("two.bin");
        fire(">>");
        fire(">>");
        assertPage(0, 1);
    }

    @Test
    public void extractWritesTheShownPageBesideTheContainer() throws Exception {
        byte[][] pages = open();
        fire(">>");
        fire(">>");
        // The page shown is page 2 (a 3-pixel PNG), and its bytes must land unchanged in c/ as
        // i02.png.
        fire("Извлечь");
        assertEquals("Успешно!", ((Alert) current()).getString());
        assertArrayEquals(pages[2], Files.readAllBytes(new File(C, "i02.png").toPath()));
    }

    @Test
    public void replaceRewritesTheContainerWithThePickedFile() throws Exception {
        byte[][] pages = open();
        byte[] replacement = png(99);
        Files.write(new File(C, "new.png").toPath(), replacement);
        fire(">>");
        fire("Заменить");
        assertTrue(items((List) current()).contains("new.png"));
        pick("new.png");
        assertPage(1, 99);
        // The expected file is the same layout with only page 1 swapped, so the whole container is
        // compared byte for byte.
        pages[1] = replacement;
        assertArrayEquals(container(pages), Files.readAllBytes(new File(C, "pages.bin").toPath()));
        fire("Назад");
        // Reopening from disk shows that the replacement was written and not just kept on screen.
        pick("pages.bin");
        fire(">>");
        assertPage(1, 99);
    }

    @Test
    public void backListsTheFilesAndOpensAgain() throws Exception {
        byte[] before = container(open());
        fire("Назад");
        assertTrue(items((List) current()).contains("pages.bin"));
        pick("pages.bin");
        assertPage(0, 1);
        assertArrayEquals(before, Files.readAllBytes(new File(C, "pages.bin").toPath()));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        fire("Выход");
        // Used only to wait until the exit command has been processed.
        current();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof AOWDecode_i0);
    }

    /** Writes pages.bin into c/ for the first layout, then opens it from the file list. */
    static byte[][] open() throws Exception {
        byte[][] pages = new byte[PAGES][];
        for (int i = 0; i < PAGES; i++) {
            pages[i] = png(i + 1);
        }
        Files.write(new File(C, "pages.bin").toPath(), container(pages));
        pick("Liberation Of Peru");
        pick("c/");
        pick("pages.bin");
        return pages;
    }

    /** The first 2 * (ENTRIES - PAGES) entries alternate empty and page, the rest are pages until they run out. */
    static byte[] container(byte[][] pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0, page = 0; i < ENTRIES; i++) {
            out.writeByte(0);
            // && binds tighter than ||: empty on even indexes below 66, and on every entry once
            // the pages run out. With zero pages all entries are empty; with two pages only
            // entries 1 and 3 carry data.
            if (i < 2 * (ENTRIES - PAGES) && i % 2 == 0 || page == pages.length) {
                out.writeShort(0);
            } else {
                out.writeShort(pages[page].length);
                out.write(pages[page++]);
            }
        }
        // Single 255 byte after the last entry.
        out.write(255);
        return bytes.toByteArray();
    }

    static byte[] png(int width) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One pixel high, so width is the only thing that tells pages apart.
        ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    static void assertPage(int index, int width) throws Exception {
        Form form = (Form) current();
        // Title is built by concatenation, e.g. index 1 gives "i01.png".
        assertEquals("i0" + index + ".png", form.getTitle());
        assertEquals(width, ((ImageItem) form.get(0)).getImage().getWidth());
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen shown once every screen change asked for so far has been carried out. */
    static Displayable current() throws InterruptedException {
        // callSerially runs after the display's pending work, so counting down marks that earlier
        // screen changes are done; the test fails after 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        access().getDisplay().callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return access().getCurrent();
    }

    static void pick(String item) throws InterruptedException {
        List list = (List) current();
        int index = items(list).indexOf(item);
        assertTrue(item, index >= 0);
        // Selecting and then sending SELECT_COMMAND imitates choosing an item in an implicit list;
        // the item is the assertion message, so a missing entry is named.
        list.setSelectedIndex(index, true);
        access().commandAction(List.SELECT_COMMAND, list);
    }

    static void fire(String label) throws InterruptedException {
        // Settles the screen first, so the command is looked up on the screen that will receive
        // it.
        Displayable screen = current();
        Command command = command(label);
        assertNotNull(label, command);
        access().commandAction(command, screen);
    }

    static Command command(String label) {
        // Labels must match exactly; returns null when the current screen has no such command.
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    /**
     * java.util.List is spelled out because List refers to the lcdui list.
     */
    static java.util.List<String> items(List list) {
        java.util.List<String> items = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            items.add(list.getString(i));
        }
        return items;
    }

    static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go first because a directory must be empty before it can be deleted, and failed
        // deletes are ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
