/*
 * Tests run deploy.Deploy end to end, either as a child JVM inside a temporary folder or through
 * main in this JVM, and also call its static readFile and writeFile helpers directly. The
 * end-to-end tests write an XML config and a template tree, run the tool, and check the rendered
 * output tree. The helper tests probe offsets, lengths and missing or empty files. JUnit gives
 * each test a fresh TemporaryFolder root.
 */
package deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        // Encodes as UTF-8 so that read decodes exactly the bytes written here.
        Deploy.writeFile(file, text.getBytes("utf-8"));
    }

    private static String read(File file) throws IOException {
        byte[] b = Deploy.readFile(file);
        // readFile returns null for a missing or empty file, as the readFile test asserts, so null
        // maps to an empty string here.
        return b == null ? "" : new String(b, "utf-8");
    }

    // Starts deploy.Deploy in a child JVM whose working folder is dir.
    private static void run(File dir, String... args) throws Exception {
        // The first four slots hold the java binary, -cp, this JVM's class path and the main
        // class, so the caller's args are copied in starting at index 4.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "deploy.Deploy";
        System.arraycopy(args, 0, command, 4, args.length);
        // waitFor blocks until the child exits, and any nonzero exit code fails the test;
        // inheritIO sends the child's output to the test log.
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }

    @Test
    public void defaultNamesRenderTheTemplateTree() throws Exception {
        File dir = tmp.getRoot();
        write(new File(dir, "deploy_config.xml"), "<deploy name=\"d\"><db host=\"a\"/><x><db host=\"b\"/></x>"
                + "<log isValue=\"true\"><lvl v=\"1\"/></log></deploy>");
        // Per the assertion below, ${log.info} renders as the log element's own markup, while
        // ${lvl.v} and the unknown ${no.key} stay literal.
        write(new File(dir, "initTemplate/a.txt"), "${deploy.name} ${db.host} ${log.info} ${lvl.v} ${no.key}");
        // An empty file and an empty folder check that the tree's shape is copied even where there
        // is no content.
        write(new File(dir, "initTemplate/conf/empty.txt"), "");
        new File(dir, "initTemplate/none").mkdir();

        run(dir);

        // The last db read wins; the children of an isValue element make no keys.
        assertEquals("d b <log isValue=\"true\"><lvl v=\"1\"/></log> ${lvl.v} ${no.key}",
                read(new File(dir, "init/a.txt")));
        assertTrue(new File(dir, "init/conf/empty.txt").isFile());
        assertTrue(new File(dir, "init/none").isDirectory());
    }

    @Test
    public void flagsNameConfigTemplateAndOut() throws Exception {
        File dir = tmp.getRoot();
        File config = new File(dir, "values.xml");
        write(config, "<r><db host=\"h\"/></r>");
        // The template name holds regular expression characters; its path, joined from a folder
        // that ends in a separator, holds a doubled one.
        write(new File(dir, "tpl+1(a)/conf/c.txt"), "host=${db.host}");

        // The flags name the config (-f), the template folder (-t) and the output folder (-d),
        // which resolves against the child's working folder.
        run(dir, "-f", config.getAbsolutePath(), "-t", dir.getPath() + "//tpl+1(a)", "-d", "out");

        assertEquals("host=h", read(new File(dir, "out/conf/c.txt")));
    }

    @Test
    public void badConfigIsReportedAndWritesNothing() throws Exception {
        File dir = tmp.getRoot();
        write(new File(dir, "bad.xml"), "<r><unclosed></r>");
        write(new File(dir, "tpl/a.txt"), "a");
        // main runs in this JVM, so System.err is saved and restored in the finally block to keep
        // the redirect from leaking into later tests.
        PrintStream err = System.err;
        // Both a missing and a malformed config must print a DocumentException and leave no output
        // folder.
        for (String config : new String[] { "missing.xml", "bad.xml" }) {
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setErr(new PrintStream(printed));
            try {
                Deploy.main(new String[] { "-f", new File(dir, config).getPath(), "-t", new File(dir, "tpl").getPath(),
                        "-d", new File(dir, "out").getPath() });
            } finally {
                System.setErr(err);
            }
            assertTrue(printed.toString().contains("DocumentException"));
            assertFalse(new File(dir, "out").exists());
        }
    }

    @Test
    public void readFileReadsAllOrAClampedRange() throws Exception {
        File file = tmp.newFile("f");
        write(file, "0123456789");
        assertArrayEquals("0123456789".getBytes(), Deploy.readFile(file));
        // Offset 4 with length 10 on a 10-byte file clamps to the 6 bytes left, "456789"; offset
        // 10 starts at the end, so the call returns null.
        assertArrayEquals("456789".getBytes(), Deploy.readFile(file, 4, 10));
        assertArrayEquals("45".getBytes(), Deploy.readFile(file, 4, 2));
        assertNull(Deploy.readFile(file, 10, 1));
        assertNull(Deploy.readFile(new File(tmp.getRoot(), "missing")));
        assertNull(Deploy.readFile(tmp.newFile("empty")));
        for (long[] bad : new long[][] { { -1, 1 }, { 0, -1 } }) {
            try {
                Deploy.readFile(file, bad[0], (int) bad[1]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void writeFileReplacesAppendsAndCuts() throws Exception {
        // The parent folders a/b do not exist yet, so writeFile must create them.
        File file = new File(tmp.getRoot(), "a/b/f");
        write(file, "0123456789");
        // The shorter second write replaces the whole file and leaves no tail of the first.
        write(file, "abc");
        assertEquals("abc", read(file));
        Deploy.writeFile(file, "de".getBytes(), true);
        assertEquals("abcde", read(file));
        // On "abcde", this writes one byte of "xyz" taken from index 1 ("y") at file position 1,
        // and the result "ay" shows the file is cut just after that byte.
        Deploy.writeFile(file, 1, "xyz".getBytes(), 1, 1, true);
        assertEquals("ay", read(file));
        try {
            write(tmp.getRoot(), "x");
            fail();
        } catch (IOException expected) {
        }
        // Each pair is an offset and length outside the 3-byte array: a negative offset, an offset
        // past the end, and a length longer than the array.
        for (int[] bad : new int[][] { { -1, 0 }, { 4, 0 }, { 0, 4 } }) {
            try {
                Deploy.writeFile(file, "xyz".getBytes(), bad[0], bad[1], false);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
