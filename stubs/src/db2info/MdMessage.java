/*
 * Stand-in for the DB2 Cube Views stored procedure DB2INFO.MD_MESSAGE (request in, metadata in/out,
 * response out), registered in H2 by db2mdapi.sql beside this file and called through
 * COM.ibm.db2.jdbc.app.DB2Driver.  It keeps the metadata objects (by type, schema and name) in
 * DB2INFO.MD_OBJECTS and carries out the operations of the request: describe, import, translate,
 * validate and the script of create, alter, rename, drop and describe.  It answers an array of
 * the metadata out document, the response document and, when an operation failed, the SQLSTATE
 * of the warning DB2 raises then (nothing of a failed request is kept).
 */
package db2info;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MdMessage {

    static final String NS = "http://www.ibm.com/olap";
    /** The object types, each after the types its objects refer to. */
    static final List<String> TYPES = Arrays.asList("attribute", "join", "attributeRelationship", "level", "cubeLevel",
            "hierarchy", "cubeHierarchy", "dimension", "cubeDimension", "measure", "facts", "cubeFacts", "cubeModel", "cube");

    /** An operation that cannot be carried out: its status id, text and tokens. */
    static class Failure extends Exception {
        final String id;
        final String[] tokens;

        Failure(String id, String text, String... tokens) {
            super(text);
            this.id = id;
            this.tokens = tokens;
        }
    }

    private final Connection conn;
    private final DocumentBuilder builder;
    private final Document out;
    private final Map<String, Element> objects = new LinkedHashMap<String, Element>();
    private String version;
    private String metadataOut = "";
    private Element described;
    private final Set<String> describedKeys = new HashSet<String>();
    private boolean changed;

    MdMessage(Connection conn) throws Exception {
        this.conn = conn;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
        out = builder.newDocument();
    }

    /** The procedure: answers {metadata out, response, SQLSTATE of the warning or null}. */
    public static String[] call(Connection conn, String request, String metadataIn) throws Exception {
        return new MdMessage(conn).run(request, metadataIn);
    }

    String[] run(String request, String metadataIn) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT XML FROM DB2INFO.MD_OBJECTS")) {
            while (rs.next()) {
                Element e = parse(rs.getString(1)).getDocumentElement();
                objects.put(key(e), e);
            }
        }
        Element req = parse(request).getDocumentElement();
        version = req.getAttribute("version");
        boolean ok = run(req, root(out, "olap:response"), metadataIn);
        if (ok && changed)
            save();
        if (described != null)
            metadataOut = serialize(described.getOwnerDocument());
        return new String[] {metadataOut, serialize(out), ok ? null : "01H00"};
    }

    /** Carries out the operations under parent, answering each under into; false after the first that fails. */
    private boolean run(Element parent, Element into, String metadataIn) throws Exception {
        for (Element op : children(parent)) {
            Element answer = (Element) into.appendChild(out.createElement(op.getLocalName()));
            if (op.getLocalName().equals("script")) {
                if (!run(op, answer, metadataIn))
                    return false;
                continue;
            }
            try {
                perform(op, answer, metadataIn);
                status(answer, null);
            } catch (Failure f) {
                status(answer, f);
                return false;
            } catch (org.xml.sax.SAXException e) {
                status(answer, new Failure("5005", "The metadata is not a well-formed XML document", e.getMessage()));
                return false;
            }
        }
        return true;
    }

    private void perform(Element op, Element answer, String metadataIn) throws Exception {
        String name = op.getLocalName();
        String type = op.getAttribute("objectType");
        if (name.equals("describe")) {
            Set<String> keys = new LinkedHashSet<String>();
            for (String k : select(op, type))
                collect(k, "yes".equals(op.getAttribute("recurse")), keys);
            if (described == null)
                described = root(builder.newDocument(), "olap:metadata");
            for (Element e : ordered(keys))
                if (describedKeys.add(key(e)))   // once, though several describes of a script name it
                    described.appendChild(described.getOwnerDocument().importNode(e, true));
        } else if (name.equals("import")) {
            String mode = op.getAttribute("mode");
            if (!mode.equals("create new") && !mode.equals("replace"))
                throw new Failure("5003", "The import mode is not valid", mode);
            Element newList = out.createElement("newList");
            Element collisionList = out.createElement("collisionList");
            for (Element e : children(parse(metadataIn).getDocumentElement())) {
                Element old = objects.get(key(e));
                (old == null ? newList : collisionList).appendChild(ref(e.getLocalName(), e));
                if (old == null || mode.equals("replace"))
                    put(e, old);
            }
            answer.appendChild(newList);
            answer.appendChild(collisionList);
        } else if (name.equals("create") || name.equals("alter")) {
            for (Element e : children(child(op, "metadata"))) {
                Element old = objects.get(key(e));
                if (name.equals("create") && old != null)
                    throw new Failure("5001", "The object already exists", qualified(e));
                if (name.equals("alter") && old == null)
                    throw new Failure("5002", "The object does not exist", qualified(e));
                put(e, old);
            }
        } else if (name.equals("rename")) {
            Element from = child(op, "currentRef");
            Element to = child(op, "newRef");
            Element e = objects.remove(key(type, from));
            if (e == null)
                throw new Failure("5002", "The object does not exist", qualified(from));
            if (objects.containsKey(key(type, to)))
                throw new Failure("5001", "The object already exists", qualified(to));
            for (Element o : objects.values())
                for (Element r : refs(o))
                    if (key(refType(r), r).equals(key(type, from))) {
                        r.setAttribute("name", to.getAttribute("name"));
                        r.setAttribute("schema", to.getAttribute("schema"));
                    }
            e.setAttribute("name", to.getAttribute("name"));
            e.setAttribute("schema", to.getAttribute("schema"));
            put(e, e);
        } else if (name.equals("drop") && type.equals("all")) {
            objects.clear();
            changed = true;
        } else if (name.equals("drop") || name.equals("validate")) {
            List<String> keys = select(op, type);
            if (keys.isEmpty())
                throw new Failure("5002", "The object does not exist", type);
            // validate: no advice of its own, the object is reported to have no problems
            if (name.equals("drop"))
                objects.keySet().removeAll(keys);
            changed |= name.equals("drop");
        } else if (name.equals("translate")) {
            Document doc = parse(metadataIn);
            // Translation here only rewrites the version attribute of the root element and leaves
            // the object elements as they are, whereas DB2 Cube Views converts metadata of an
            // earlier version into the requested version's format.
            if (doc.getDocumentElement().getAttribute("version").equals(version)) {
                metadataOut = metadataIn;
            } else {
                doc.getDocumentElement().setAttribute("version", version);
                metadataOut = serialize(doc);
            }
        } else {
            throw new Failure("5004", "The operation is not supported", name);
        }
    }

    /** The keys of the objects of the type ("all": any) that the operation's restriction, if any, admits. */
    private List<String> select(Element op, String type) {
        Element restriction = child(op, "restriction");
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, Element> e : objects.entrySet())
            if ((type.equals("all") || type.equals(e.getValue().getLocalName()))
                    && (restriction == null || matches(restriction, e.getValue())))
                keys.add(e.getKey());
        return keys;
    }

    private static boolean matches(Element condition, Element object) {
        if (condition.getLocalName().equals("predicate"))
            return condition.getAttribute("operator").equals("=")
                    && object.getAttribute(condition.getAttribute("property")).equals(condition.getAttribute("value"));
        boolean or = condition.getAttribute("logicalOp").equals("or");
        for (Element c : children(condition))
            if (matches(c, object) == or)
                return or;
        return !or;
    }

    private void collect(String key, boolean recurse, Set<String> keys) {
        if (!objects.containsKey(key) || !keys.add(key) || !recurse)
            return;
        for (Element r : refs(objects.get(key)))
            collect(key(refType(r), r), true, keys);
    }

    /** The objects of keys, each after the objects it refers to. */
    private List<Element> ordered(Set<String> keys) {
        List<Element> list = new ArrayList<Element>();
        Set<String> done = new HashSet<String>();
        for (String type : TYPES)
            for (String k : keys)
                if (k.startsWith(type + "\0"))
                    visit(k, keys, done, list);
        return list;
    }

    private void visit(String key, Set<String> keys, Set<String> done, List<Element> list) {
        if (!keys.contains(key) || !done.add(key))
            return;
        for (Element r : refs(objects.get(key)))
            visit(key(refType(r), r), keys, done, list);
        list.add(objects.get(key));
    }

    /** Stores a copy of e, stamped as created (or as old was) and modified now by the current user. */
    private void put(Element e, Element old) throws Exception {
        Element copy = (Element) builder.newDocument().importNode(e, true);
        copy.getOwnerDocument().appendChild(copy);
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        String user;
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT CURRENT_USER")) {
            rs.next();
            user = rs.getString(1);
        }
        copy.setAttribute("createTime", old == null ? now : old.getAttribute("createTime"));
        copy.setAttribute("creator", old == null ? user : old.getAttribute("creator"));
        copy.setAttribute("modifyTime", now);
        copy.setAttribute("modifier", user);
        objects.put(key(copy), copy);
        changed = true;
    }

    private void save() throws Exception {
        try (Statement st = conn.createStatement()) {
            st.execute("DELETE FROM DB2INFO.MD_OBJECTS");
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DB2INFO.MD_OBJECTS VALUES (?, ?, ?, ?)")) {
            for (Element e : objects.values()) {
                ps.setString(1, e.getLocalName());
                ps.setString(2, e.getAttribute("schema"));
                ps.setString(3, e.getAttribute("name"));
                ps.setString(4, serialize(e));
                ps.executeUpdate();
            }
        }
    }

    private void status(Element answer, Failure f) {
        Element status = (Element) answer.appendChild(out.createElement("status"));
        status.setAttribute("id", f == null ? "0" : f.id);
        status.setAttribute("text", f == null ? "The operation completed successfully." : f.getMessage());
        status.setAttribute("type", f == null ? "informational" : "error");
        if (f != null) {
            Element tokens = (Element) status.appendChild(out.createElement("tokens"));
            for (String t : f.tokens)
                ((Element) tokens.appendChild(out.createElement("text"))).setAttribute("value", t);
        }
    }

    private Element root(Document doc, String name) {
        Element root = (Element) doc.appendChild(doc.createElementNS(NS, name));
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:olap", NS);
        root.setAttribute("version", version);
        return root;
    }

    private Element ref(String type, Element e) {
        Element r = out.createElement(type + "Ref");
        r.setAttribute("name", e.getAttribute("name"));
        r.setAttribute("schema", e.getAttribute("schema"));
        return r;
    }

    /** The references an object holds (elements named ...Ref). */
    private static List<Element> refs(Element object) {
        List<Element> list = new ArrayList<Element>();
        NodeList all = object.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            if (((Element) all.item(i)).getLocalName().endsWith("Ref"))
                list.add((Element) all.item(i));
        return list;
    }

    /** The type a reference element refers to: leftAttributeRef, levelKeyRef, defaultMeasureRef, ... */
    private static String refType(Element ref) {
        String t = ref.getLocalName().substring(0, ref.getLocalName().length() - 3);
        if (t.endsWith("Attribute") || t.equals("levelKey"))
            return "attribute";
        return t.endsWith("Measure") ? "measure" : t;
    }

    private static String key(Element e) {
        return key(e.getLocalName(), e);
    }

    private static String key(String type, Element e) {
        return type + "\0" + e.getAttribute("schema") + "\0" + e.getAttribute("name");
    }

    private static String qualified(Element e) {
        return e.getAttribute("schema") + "." + e.getAttribute("name");
    }

    private static Element child(Element parent, String name) {
        for (Element e : children(parent))
            if (e.getLocalName().equals(name))
                return e;
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    private Document parse(String xml) throws Exception {
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    private static String serialize(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(w));
        return w.toString();
    }
}
