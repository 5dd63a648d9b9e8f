// Part of the server stand-in (see StubServer): the folios it offers, read from
// stubs/data/server/catalog.xml and the folio folders under stubs/data/folios. Each article folder
// is zipped once, at load, into one part (its files at the zip root); the preview is the first
// raster page of the folio.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Load reads each folio entry of catalog.xml, opens the folder it names and turns that folder's
 * Folio.xml into a ServedFolio whose attribute map is in the distribution service's wire form. An
 * attribute set on the catalog entry wins over the same metadata in Folio.xml, and a folio with no
 * productId entry is free and gets no price. Each contentStack becomes a Part whose index is its
 * position in the folio and whose md5 is the lowercase hex digest of its zip. Sections keep the
 * order in which they first appear, without duplicates. Orientation "landscape" gives a
 * landscape-only folio, "always" gives both orientations, and any other value gives portrait only.
 * The version is the one mutable field and is guarded by the folio's lock, so raiseVersion and
 * getVersion can run on concurrent request threads. StubServer and Accounts share the parse, child
 * and children helpers, and children of a null parent gives an empty list.
 */
public final class Catalog
{
    /**
     * Metadata that a folio's Folio.xml holds in its metadata element and the catalog may replace.
     */
    private static final List<String> METADATA = Arrays.asList(
        "magazineTitle", "folioNumber", "issueTitle", "description", "date", "coverDate");

    /**
     * One article folder of a folio, zipped.
     */
    public static final class Part
    {
        public final String id;
        public final String section;
        public final int index;
        public final byte[] zip;
        public final String md5;

        Part(String id, String section, int index, byte[] zip)
        {
            this.id = id;
            this.section = section;
            this.index = index;
            this.zip = zip;
            this.md5 = md5(zip);
        }
    }

    /**
     * A folio as the server offers it.
     */
    public static final class ServedFolio
    {
        public final String id;
        /**
         * Null for a free folio.
         */
        public final String productId;
        /**
         * The price the app store asks for productId; null for a free folio.
         */
        public final String price;
        /**
         * The folio's attributes as the distribution service sends them, without the version.
         */
        public final Map<String, String> attributes;
        public final List<String> sections;
        public final List<Part> parts;
        public final byte[] preview;
        public final boolean portrait;
        public final boolean landscape;
        private int _version;

        ServedFolio(String id, String productId, String price, Map<String, String> attributes,
                List<String> sections, List<Part> parts, byte[] preview, int version)
        {
            this.id = id;
            this.productId = productId;
            this.price = price;
            this.attributes = attributes;
            this.sections = sections;
            this.parts = parts;
            this.preview = preview;
            final String orientation = attributes.get("orientation");
            this.portrait = !"landscape".equals(orientation);
            this.landscape = "landscape".equals(orientation) || "always".equals(orientation);
            _version = version;
        }

        public synchronized int getVersion()
        {
            return _version;
        }

        synchronized int raiseVersion()
        {
            return ++_version;
        }

        public boolean isFree()
        {
            return productId == null;
        }

        public long getDownloadSize()
        {
            long size = 0;
            for (Part part : parts)
            {
                size += part.zip.length;
            }
            return size;
        }

        public Part getPart(String partId)
        {
            for (Part part : parts)
            {
                if ( part.id.equals(partId) )
                {
                    return part;
                }
            }
            return null;
        }
    }

    public final boolean downloadsAllowed;
    public final List<ServedFolio> folios;

    private Catalog(boolean downloadsAllowed, List<ServedFolio> folios)
    {
        this.downloadsAllowed = downloadsAllowed;
        this.folios = Collections.unmodifiableList(folios);
    }

    public ServedFolio get(String folioId)
    {
        for (ServedFolio folio : folios)
        {
            if ( folio.id.equals(folioId) )
            {
                return folio;
            }
        }
        return null;
    }

    /**
     * Reads dataDir/server/catalog.xml and the folio folders under dataDir/folios.
     */
    static Catalog load(File dataDir) throws Exception
    {
        final Element root = parse(new File(dataDir, "server/catalog.xml"));
        final List<ServedFolio> folios = new ArrayList<ServedFolio>();
        for (Element entry : children(root, "folio"))
        {
            folios.add(loadFolio(new File(dataDir, "folios/" + entry.getAttribute("folder")), entry));
        }
        return new Catalog(!"false".equals(root.getAttribute("downloadsAllowed")), folios);
    }

    private static ServedFolio loadFolio(File folder, Element entry) throws Exception
    {
        final Element folioXml = parse(new File(folder, "Folio.xml"));
        final String id = entry.hasAttribute("id") ? entry.getAttribute("id") : folioXml.getAttribute("id");
        final String productId = entry.hasAttribute("productId") ? entry.getAttribute("productId") : null;

        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("id", id);
        if ( productId != null )
        {
            attributes.put("productId", productId);
        }
        attributes.put("isFree", String.valueOf(productId == null));
        attributes.put("issueId", entry.getAttribute("issueId"));
        for (String name : new String[] { "formatVersion", "targetViewerVersion", "targetDimensions", "orientation" })
        {
            attributes.put(name, folioXml.getAttribute(name));
        }
        attributes.put("isRightBinding", String.valueOf("right".equals(folioXml.getAttribute("binding"))));
        final Element metadata = child(folioXml, "metadata");
        for (String name : METADATA)
        {
            final Element value = metadata == null ? null : child(metadata, name);
            if ( entry.hasAttribute(name) )
            {
                attributes.put(name, entry.getAttribute(name));
            }
            else if ( value != null )
            {
                attributes.put(name, value.getTextContent().trim());
            }
        }
        if ( entry.hasAttribute("distributionState") )
        {
            attributes.put("distributionState", entry.getAttribute("distributionState"));
        }

        final List<String> sections = new ArrayList<String>();
        final List<Part> parts = new ArrayList<Part>();
        byte[] preview = null;
        for (Element stack : children(child(folioXml, "contentStacks"), "contentStack"))
        {
            final String section = stack.getAttribute("section");
            if ( !sections.contains(section) )
            {
                sections.add(section);
            }
            final File articleFolder = new File(folder, stack.getAttribute("subfolio"));
            parts.add(new Part(stack.getAttribute("id"), section, parts.size(), zip(articleFolder)));
            if ( preview == null )
            {
                preview = findPage(articleFolder);
            }
        }
        return new ServedFolio(id, productId, productId == null ? null : entry.getAttribute("price"), attributes,
            sections, parts, preview, Integer.parseInt(folioXml.getAttribute("version")));
    }

    /**
     * The first raster content page of an article folder, or null when it has none.
     */
    private static byte[] findPage(File articleFolder) throws Exception
    {
        final NodeList renditions = parse(new File(articleFolder, "Folio.xml")).getElementsByTagName("rendition");
        for (int i = 0; i < renditions.getLength(); i++)
        {
            final Element rendition = (Element) renditions.item(i);
            if ( "content".equals(rendition.getAttribute("role")) && "raster".equals(rendition.getAttribute("type")) )
            {
                return Files.readAllBytes(new File(articleFolder, rendition.getAttribute("source")).toPath());
            }
        }
        return null;
    }

    /**
     * The folder's files, at the zip root, in name order with a fixed time, so that the same
     * folder always gives the same bytes.
     */
    private static byte[] zip(File folder) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);
        final List<String> names = new ArrayList<String>();
        list(folder, "", names);
        Collections.sort(names);
        for (String name : names)
        {
            final ZipEntry zipEntry = new ZipEntry(name);
            zipEntry.setTime(0);
            zip.putNextEntry(zipEntry);
            zip.write(Files.readAllBytes(new File(folder, name).toPath()));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void list(File folder, String prefix, List<String> names)
    {
        final File[] files = folder.listFiles();
        if ( files == null )
        {
            return;
        }
        for (File file : files)
        {
            if ( file.isDirectory() )
            {
                list(file, prefix + file.getName() + "/", names);
            }
            else
            {
                names.add(prefix + file.getName());
            }
        }
    }

    static String md5(byte[] data)
    {
        try
        {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static Element parse(File file) throws Exception
    {
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        return document.getDocumentElement();
    }

    static Element child(Element parent, String name)
    {
        final List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<Element> children(Element parent, String name)
    {
        final List<Element> found = new ArrayList<Element>();
        if ( parent != null )
        {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if ( node instanceof Element && name.equals(node.getNodeName()) )
                {
                    found.add((Element) node);
                }
            }
        }
        return found;
    }
}
