/*
 * Reads an XML configuration with dom4j, turns its attributes into a map from
 * "${element.attribute}" placeholders to values, then copies a template directory tree into an
 * output directory, replacing each mapped placeholder in every file's UTF-8 text. main parses the
 * -f, -t and -d options into the static config, template and out fields, fills the shared static
 * replaceMap through readXml, and only then calls readTemplate. readTemplate relies on the map
 * being complete and on the template field to build output paths. readFile and writeFile are
 * general helpers built on RandomAccessFile.
 */
package deploy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Deploy {
    private static final String DEFAULT_CONFIG = "deploy_config.xml";
    private static final String OUT = "init";
    private static final String TEMPLATE = "initTemplate";
    /**
     * These start at the defaults and are overwritten by main's command-line options before any
     * reading happens.
     */
    private static String config = DEFAULT_CONFIG;
    private static String out = OUT;
    private static String template = TEMPLATE;

    /**
     * Keys are global across the whole XML tree, so when two elements share a name and attribute
     * name, the one visited last overwrites the earlier value.
     */
    private static HashMap<String, String> replaceMap = new HashMap<String, String>();

    public static void main(String[] args) {
        // Options are only read when more than one argument is given; each recognised flag takes
        // the following argument and skips past it, and unrecognised arguments are passed over one
        // at a time.
        if (args.length > 1) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-f")) {
                    config = args[i + 1];
                    i++;
                } else if (args[i].equals("-t")) {
                    template = args[i + 1];
                    i++;
                } else if (args[i].equals("-d")) {
                    out = args[i + 1];
                    i++;
                }
            }
        }
        SAXReader reader = new SAXReader();
        try {
            Document doc = reader.read(new File(config));
            Element root = doc.getRootElement();
            // The map must be filled before readTemplate runs, because each file is substituted
            // with the map's contents at the moment it is read.
            readXml(root);

            readTemplate(new File(template), new File(out));
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    // Collects "${element.attribute}" placeholders; elements marked isValue="true" map "${element.info}" to their XML.
    public static void readXml(Element parent) {
        List<Attribute> attrs = parent.attributes();
        String key, value;
        for (int j = 0; j < attrs.size(); j++) {
            Attribute attr = attrs.get(j);
            key = "${" + parent.getName() + "." + attr.getName() + "}";
            value = attr.getValue();
            replaceMap.put(key, value);
        }

        List<Element> children = parent.elements();
        Element child;
        for (int i = 0; i < children.size(); i++) {
            child = children.get(i);
            Attribute isValue = child.attribute("isValue");
            // Only children without isValue="true" are descended into; a marked child contributes
            // just its XML text, so its own attributes and descendants create no separate keys.
            if (isValue == null || !("true".equals(isValue.getValue()))) {

                readXml(children.get(i));
            } else {
                key = "${" + child.getName() + ".info}";
                value = child.asXML();
                replaceMap.put(key, value);
            }
        }
    }

    public static void readTemplate(File source, File dest) {
        if (!dest.exists()) {
            // mkdir creates a single level only; any missing parent directories for output files
            // are created later by writeFile.
            dest.mkdir();
        }

        if (source.isDirectory()) {
            File[] files = source.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // The template path is removed from the source path so the output mirrors the
                    // template tree, e.g. "initTemplate/conf/a.xml" under "init" becomes
                    // "init/conf/a.xml". The template name is taken in the form File gives its paths
                    // (separators normalised) and quoted so it is matched literally.
                    File file = new File(dest, files[i].getPath().replaceFirst(Pattern.quote(new File(template).getPath()), ""));
                    file.mkdir();
                }
                // The same dest root is passed down rather than the subdirectory, because every
                // output path is rebuilt from the full source path with the template prefix
                // removed.
                readTemplate(files[i], dest);
            }
        } else if (source.isFile()) {
            File file = new File(dest, source.getPath().replaceFirst(Pattern.quote(new File(template).getPath()), ""));
            try {
                byte[] b = readFile(source);
                // readFile returns null for an empty or missing file, which becomes an empty
                // string, so an empty template still produces an empty output file.
                String str = b == null ? "" : new String(b, "utf-8");
                Set<String> key = replaceMap.keySet();
                String[] keys = new String[key.size()];
                key.toArray(keys);
                // Keys are applied in HashMap iteration order, so whether a value containing
                // another placeholder is itself expanded depends on that order.
                for (int i = 0; i < keys.length; i++) {
                    str = str.replace(keys[i], replaceMap.get(keys[i]));
                }
                writeFile(file, str.getBytes("utf-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] readFile(File file) throws IOException {
        // The Integer.MAX_VALUE cap means the whole file is read, up to that many bytes.
        return readFile(file, 0, Integer.MAX_VALUE);
    }

    public static byte[] readFile(final File file, final long offset, int maxLength) throws IOException {
        if (offset < 0) {
            throw new IllegalArgumentException(" readFile, file=" + file + ", invalid offset:" + offset);
        }

        if (maxLength < 0) {
            throw new IllegalArgumentException(" readFile, file=" + file + " invalid length:" + maxLength);
        }

        // file not found
        if (!file.exists()) {
            return null;
        }

        // No bytes requested yields null rather than an empty array, as do a missing file and an
        // offset at or past the end.
        if (maxLength == 0) {
            return null;
        }

        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(file, "r");
            final long len = f.length();
            if (offset >= len) {
                return null;
            }
            // The length is clamped to the bytes remaining, e.g. a 100-byte file read from offset
            // 30 gives a 70-byte buffer.
            if (maxLength > (len - offset)) {
                maxLength = (int) (len - offset);
            }
            byte[] buf = new byte[maxLength];
            if (offset > 0) {
                f.seek(offset);
            }
            // A single read may return fewer bytes than requested, so the result is copied into an
            // array of exactly that size.
            int ret = f.read(buf);
            if (ret < buf.length) {
                byte[] buf_ = new byte[ret];
                System.arraycopy(buf, 0, buf_, 0, ret);
                return buf_;
            } else {
                return buf;
            }
        } finally {
            // Errors on close are swallowed so they do not replace the result or an exception
            // already in flight.
            try {
                if (f != null) {
                    f.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        // Writes from position 0 and truncates, so the file ends up holding exactly data.
        writeFile(file, data, 0, data.length, false);
    }

    public static void writeFile(final File file, final byte[] data, final boolean append) throws IOException {
        writeFile(file, data, 0, data.length, append);
    }

    public static void writeFile(final File file, byte[] data, int off, int len, final boolean append) throws IOException {
        long position = 0;
        // When appending, writing starts at the current end, and the truncation that follows lands
        // on the new end, so no existing bytes are lost.
        if (append && file.exists()) {
            position = file.length();
        }
        writeFile(file, position, data, off, len, true);
    }

    public static void writeFile(final File file, final long offset, final byte[] data, final int off, final int len, boolean truncate)
            throws IOException {
        if (off < 0 || off > data.length) {
            throw new IllegalArgumentException(" writeFile, file=" + file + ", invalid offset:" + off);
        }

        if (len < 0 || off + len > data.length) {
            throw new IllegalArgumentException(" writeFile, file=" + file + " invalid length:" + len);
        }

        // file does not exist, so make sure its parent directories do
        if (!file.exists()) {
            final File parentFile = file.getParentFile();
            // getParentFile is null for a bare file name, in which case the file goes in the
            // working directory and nothing is created.
            if ((parentFile != null) && (!parentFile.exists() || !parentFile.isDirectory())) {
                if (!parentFile.mkdirs()) {
                    throw new IOException(" writeFile, mkdirs fail, file=" + file);
                }
            }
        } else if (!file.isFile()) {
            throw new IOException(" writeFile, not file, file=" + file);
        }

        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(file, "rw");
            f.seek(offset);
            f.write(data, off, len);
            if (truncate) {
                // Trims bytes left over from a longer old file, e.g. writing 60 bytes at offset 0
                // over a 100-byte file leaves it 60 bytes long.
                f.setLength(offset + len);
            }
        } finally {
            try {
                if (f != null) {
                    f.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
