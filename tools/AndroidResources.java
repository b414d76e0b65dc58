/*
 * Turns Android library archives and resource folders into generated R sources, a packaged
 * resource apk and plain class files, using only the aapt v1 binary as outside tooling. main runs
 * every step in order: it first parses --key value pairs into the static opts map, which path,
 * fingerprint and the extra-packages lookup read later, so options must be parsed before any path
 * is resolved. An input fingerprint, written last, lets a repeat run with unchanged inputs and
 * present outputs stop early. AARs are unzipped by unpackAar and their jars merged by
 * extractClasses; rewriteResDir rewrites res trees, with extractInlineResources and writeXml
 * recursing into each other; buildFrameworkExtension and run drive the external aapt process. Two
 * static collections are shared across calls: usedDirs keeps AAR folder names unique, and
 * pathNames maps rewritten folder paths back to source paths in aapt's printed output.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Android resource step of the Maven build (no Android SDK, no Gradle).
 *
 * <p>Run by exec-maven-plugin in generate-sources, as a single-file Java program:
 *
 * <ol>
 *   <li>reads the AAR lists written by dependency:build-classpath (main scope, and all scopes);
 *   <li>unpacks every AAR into work/aar/PACKAGE, and puts the classes of its classes.jar and
 *       libs/*.jar into target/classes (test-only AARs, such as androidx.test:monitor that
 *       Robolectric brings, into target/test-classes): Maven leaves AARs off the class path;
 *   <li>copies each res/ folder (the app's too) into work/res/NAME, rewriting the few aapt2-only
 *       constructs that aapt v1 rejects (macro, id tag, percent dimen, format on android: attrs in
 *       styleables, forward @id references, inline aapt:attr resources);
 *   <li>builds work/framework-ext.apk: a small "android" package holding, at their real ids, the
 *       public framework resources that the API-29 framework-res.apk lacks but android-all (the
 *       Robolectric runtime, API 35) has, e.g. android:attr/lStar (0x01010647); aapt reads it as a
 *       second -I next to framework-res.apk, so no library resource has to be dropped;
 *   <li>runs aapt (v1) package: R.java for the app and every AAR package, plus the resource apk
 *       that Robolectric loads (see src/test/config/com/android/tools/test_config.properties).
 * </ol>
 */
public class AndroidResources {

  /**
   * Namespace of aapt:attr inline elements; rewriteResDir and writeXml test the raw text for it,
   * and collect matches it on parsed elements.
   */
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  /**
   * DOM reports xmlns declarations as attributes in this namespace, which is how
   * copyNamespaceDecls and removeNamespaceDecl pick them out.
   */
  static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
  /**
   * Hashed into the fingerprint as "v" plus this number, so a new value never matches the stored
   * stamp.
   */
  static final int STEP_VERSION = 4; // bump when the rewrite rules change (forces a re-run)

  /**
   * Filled once by main; fingerprint hashes the whole map's text, so changing any option value
   * forces a full run.
   */
  static Map<String, String> opts = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Steps two at a time; a trailing argument without a value is ignored because i + 1 < length
    // fails, and a repeated key keeps its last value.
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (!args[i].startsWith("--")) throw new IllegalArgumentException("bad option " + args[i]);
      opts.put(args[i].substring(2), args[i + 1]);
    }
    long t0 = System.currentTimeMillis();
    // path throws when its option is absent, so every option read here is required; only aapt,
    // extra-packages and self are optional.
    Path work = path("work");
    Path classes = path("classes");
    Path testClasses = path("test-classes");
    Path gen = path("gen");
    Path apk = path("apk");
    Path manifest = path("manifest");
    Path appRes = path("res");
    Path assets = path("assets");
    Path frameworkRes = path("framework-res");
    Path androidAll = path("android-all");
    String aapt = opts.getOrDefault("aapt", "aapt");

    List<Path> mainAars = readClasspathFile(path("aars"));
    List<Path> allAars = readClasspathFile(path("all-aars"));
    // Test-only AARs are all-scope minus main-scope; e.g. all = [A, B, C] and main = [A, B] leave
    // [C]. Both lists are sorted, so the order is stable.
    List<Path> testAars = new ArrayList<>(allAars);
    testAars.removeAll(mainAars);

    // Up-to-date check: same inputs, outputs present -> nothing to do.
    String fingerprint = fingerprint(mainAars, testAars, manifest, appRes, assets, frameworkRes, androidAll);
    Path stamp = work.resolve("fingerprint.txt");
    Path classesStamp = classes.resolve("META-INF/aar-classes.stamp");
    Path testClassesStamp = testClasses.resolve("META-INF/aar-classes.stamp");
    // Every condition must hold: deleting the apk, the gen folder or either class stamp forces a
    // full run even when the fingerprint still matches.
    if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint) && Files.exists(apk)
        && Files.isDirectory(gen) && Files.exists(classesStamp) && Files.exists(testClassesStamp)) {
      System.out.println("[android] resources and AAR classes are up to date");
      return;
    }
    // unpackAar clears each package folder itself before filling it, so the aar-test root is not
    // removed here.
    deleteTree(work.resolve("aar"));
    deleteTree(work.resolve("res"));
    Files.createDirectories(work);

    // 1+2. Unpack AARs, AAR classes onto the class path. Files extracted by an earlier run go
    // first, so a changed AAR set leaves no stale classes behind.
    removeListed(work.resolve("extracted-main.txt"), classes);
    removeListed(work.resolve("extracted-test.txt"), testClasses);
    List<Aar> aars = new ArrayList<>();
    // Shared across all main AARs so extractClasses can see META-INF names already written by an
    // earlier AAR; insertion order is kept for the list file.
    Set<String> written = new LinkedHashSet<>();
    for (Path f : mainAars) {
      Aar a = unpackAar(f, work.resolve("aar"));
      aars.add(a);
      extractClasses(a, classes, written);
    }
    // One name per line, the format removeListed reads back on the next run.
    Files.write(work.resolve("extracted-main.txt"), written);
    Set<String> writtenTest = new LinkedHashSet<>();
    for (Path f : testAars) {
      Aar a = unpackAar(f, work.resolve("aar-test"));
      extractClasses(a, testClasses, writtenTest);
    }
    Files.write(work.resolve("extracted-test.txt"), writtenTest);
    // These stamps are what the up-to-date check looks for, so they are written only after
    // extraction finished.
    writeStamp(classesStamp, aars.size() + " AARs");
    writeStamp(testClassesStamp, testAars.size() + " test AARs");

    // 3. Resource folders, rewritten for aapt v1.
    Path appResOut = work.resolve("res/app");
    // The app's res folder always gets an output folder, even an empty one, because it is always
    // passed as the first -S.
    rewriteResDir(appRes, appResOut, "app");
    List<Path> libRes = new ArrayList<>();
    for (Aar a : aars) {
      Path r = a.dir.resolve("res");
      // AARs with no res folder, or one holding only empty folders, add no -S argument.
      if (!Files.isDirectory(r) || isEmptyTree(r)) continue;
      Path out = work.resolve("res/" + a.name);
      rewriteResDir(r, out, a.name);
      libRes.add(out);
    }

    // 4. Framework extension apk (API 30+ public resources, at their android-all ids).
    Path ext = buildFrameworkExtension(aapt, frameworkRes, androidAll, work);

    // 5. aapt package.
    String appPkg = manifestPackage(Files.readString(manifest));
    LinkedHashSet<String> extra = new LinkedHashSet<>();
    // An AAR sharing the app's package is skipped, since aapt already writes R for the manifest
    // package.
    for (Aar a : aars) if (!a.pkg.equals(appPkg)) extra.add(a.pkg);
    // packages of the app's own code that import an R of their own (--extra-packages a:b:c)
    for (String p : opts.getOrDefault("extra-packages", "").split(":")) if (!p.isEmpty()) extra.add(p);
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(apk.getParent());
    // -m creates package folders under the -J folder for each R.java; --auto-add-overlay lets
    // resources found only in the later -S folders be added.
    List<String> cmd = new ArrayList<>(Arrays.asList(aapt, "package", "-f", "--auto-add-overlay",
        "-m", "-J", gen.toString(), "-M", manifest.toString(), "-S", appResOut.toString()));
    for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // The extension apk is listed before framework-res.apk; both must describe package "android"
    // for their ids to combine.
    cmd.addAll(Arrays.asList("-I", ext.toString(), "-I", frameworkRes.toString()));
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    cmd.addAll(Arrays.asList("-F", apk.toString()));
    StringBuilder shown = new StringBuilder();
    // Each option starts a continuation line; e.g. "aapt package -f" is shown as "aapt package \"
    // then "  -f" on the next line.
    for (String c : cmd) shown.append(c.startsWith("-") ? " \\\n  " : " ").append(c);
    Files.writeString(work.resolve("aapt-command.txt"), shown.toString().trim() + "\n");
    // run replaces every key of pathNames with its value in aapt's messages, so this must be set
    // before the call.
    pathNames.put(appResOut.toString(), appRes.toString()); // errors point at src/main/res
    run(cmd, "aapt package");
    // Must follow aapt, which rewrites every R.java under gen.
    stripRComments(gen);

    // A record of what went in, for people.
    StringBuilder sb = new StringBuilder();
    for (Aar a : aars) sb.append(a.pkg).append('\t').append(a.file).append('\n');
    for (Path f : testAars) sb.append("(test)\t").append(f).append('\n');
    Files.writeString(work.resolve("aars.txt"), sb.toString());
    // Written only after every step succeeded, so a run that threw is repeated next time.
    Files.writeString(stamp, fingerprint);
    // The package count adds one for the app's own package to the extra ones.
    System.out.printf("[android] %d AARs (%d with resources, %d test-only), R for %d packages, %s in %.1f s%n",
        aars.size(), libRes.size(), testAars.size(), extra.size() + 1, apk.getFileName(),
        (System.currentTimeMillis() - t0) / 1000.0);
  }

  // ---------------------------------------------------------------- AARs

  static class Aar {
    /**
     * file is the archive, dir its unpacked folder, pkg the package from its AndroidManifest.xml.
     */
    Path file;
    Path dir;
    String pkg;
    String name; // folder name: the package, made unique
  }

  /**
   * Static across all unpackAar calls; main and test AARs use different roots, so names only clash
   * within one root.
   */
  static final Set<Path> usedDirs = new HashSet<>();

  static Aar unpackAar(Path file, Path root) throws IOException {
    Aar a = new Aar();
    a.file = file;
    try (ZipFile z = new ZipFile(file.toFile())) {
      ZipEntry m = z.getEntry("AndroidManifest.xml");
      if (m == null) throw new IOException(file + " has no AndroidManifest.xml: not an AAR?");
      // AAR manifests are plain XML text, so the package attribute can be read by regex.
      a.pkg = manifestPackage(new String(z.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8));
      // Two AARs may share a package (a KMP root AAR and its -android twin): keep both.
      String name = a.pkg;
      // First tries the bare package, then pkg-2, pkg-3 and so on; e.g. two AARs with package x
      // get folders x and x-2.
      for (int i = 2; !usedDirs.add(root.resolve(name)); i++) name = a.pkg + "-" + i;
      a.name = name;
      a.dir = root.resolve(name);
      deleteTree(a.dir);
      for (ZipEntry e : java.util.Collections.list(z.entries())) {
        if (e.isDirectory()) continue;
        Path out = a.dir.resolve(e.getName()).normalize();
        // After normalize, an entry such as "../x" would leave the AAR's folder, and this stops
        // the unpack with an error.
        if (!out.startsWith(a.dir)) throw new IOException("bad entry " + e.getName() + " in " + file);
        Files.createDirectories(out.getParent());
        try (InputStream in = z.getInputStream(e)) {
          Files.copy(in, out);
        }
      }
    }
    return a;
  }

  /**
   * A missing list means no earlier run, so nothing is removed; blank lines are skipped and files
   * already gone are tolerated.
   */
  static void removeListed(Path list, Path root) throws IOException {
    if (!Files.exists(list)) return;
    for (String n : Files.readAllLines(list)) {
      if (!n.isBlank()) Files.deleteIfExists(root.resolve(n));
    }
  }

  /** Extracts classes.jar and libs/*.jar of an AAR into dest; adds the names written to {@code written}. */
  static void extractClasses(Aar a, Path dest, Set<String> written) throws IOException {
    // classes.jar comes first, then libs jars in name order; this order decides which copy of a
    // META-INF file is kept.
    List<Path> jars = new ArrayList<>();
    if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
    Path libs = a.dir.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    for (Path jar : jars) {
      try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
          String n = e.getName();
          // Skips folders, jar manifests, module-info classes and jar signature files.
          if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
              || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
          if (n.startsWith("META-INF/")) {
            // Only META-INF names are checked for duplicates; a class file of a later jar
            // overwrites the earlier one, since Files.write truncates.
            if (written.contains(n)) {
              if (n.endsWith(".kotlin_module")) {
                // Kotlin reads every META-INF/*.kotlin_module: keep both under distinct names.
                n = "META-INF/" + a.pkg + "." + n.substring("META-INF/".length());
              } else {
                continue; // first one wins
              }
            }
          }
          Path out = dest.resolve(n).normalize();
          // Entries that would land outside dest after normalizing are skipped silently.
          if (!out.startsWith(dest)) continue;
          Files.createDirectories(out.getParent());
          Files.write(out, zin.readAllBytes());
          // The possibly renamed name is recorded so the next run's removeListed deletes exactly
          // this file.
          written.add(n);
        }
      }
    }
  }

  // ---------------------------------------------------------------- resource rewrites

  static final Pattern MACRO_DEF = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
  /**
   * Matches both <id name="x"/> and <id name="x"></id>.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
  /**
   * Matches a percent dimen such as <dimen name="w">50%</dimen> or -10%p.
   */
  static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
  /**
   * Each opening attr tag; only those naming an android: attribute have their format removed.
   */
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
  static final Pattern FORMAT_ATTR = Pattern.compile("\\s+format=\"[^\"]*\"");

  /** Copies a res/ folder, rewriting what aapt v1 does not accept. */
  static void rewriteResDir(Path src, Path dst, String label) throws Exception {
    // dst is cleared before src is checked, so a missing src leaves an empty folder.
    deleteTree(dst);
    Files.createDirectories(dst);
    if (!Files.isDirectory(src)) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(src)) {
      // Sorted so files are handled in the same order on every run.
      files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    // aapt2 macros: collect, then expand where used (aapt v1 has no <macro>).
    Map<String, String> macros = new HashMap<>();
    // All macro definitions are gathered before any file is rewritten, so a reference resolves
    // even in a file that sorts before the definition; for a repeated name the last one wins.
    for (Path f : files) {
      if (isValuesFile(src, f)) {
        Matcher m = MACRO_DEF.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
    int inlined = 0;
    for (Path f : files) {
      Path out = dst.resolve(src.relativize(f).toString());
      Files.createDirectories(out.getParent());
      String name = f.getFileName().toString();
      // Non-XML files such as images are copied untouched.
      if (!name.endsWith(".xml")) {
        Files.copy(f, out);
        continue;
      }
      String t = Files.readString(f);
      String orig = t;
      if (isValuesFile(src, f)) {
        t = MACRO_DEF.matcher(t).replaceAll("");
        // E.g. <id name="x"/> becomes <item type="id" name="x"/>.
        t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
        // E.g. <dimen name="w">50%</dimen> becomes <item name="w" type="dimen">50%</item>.
        t = PERCENT_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
        // E.g. <attr name="android:textColor" format="color"/> becomes <attr
        // name="android:textColor"/>, while the app's own attrs keep their format.
        t = replaceAll(ATTR_TAG, t, m -> m.group().contains("name=\"android:")
            ? FORMAT_ATTR.matcher(m.group()).replaceAll("") : m.group());
      } else {
        // aapt2 accepts forward references to ids created later in the same file.
        t = t.replace("\"@id/", "\"@+id/");
      }
      if (!macros.isEmpty()) {
        // An unknown macro stops the run naming the reference and the file.
        t = replaceAll(MACRO_REF, t, m -> {
          String v = macros.get(m.group(1));
          if (v == null) throw new IllegalStateException("unknown macro " + m.group() + " in " + f);
          return v;
        });
      }
      // extractInlineResources writes this output and its extracted siblings itself, hence the
      // continue.
      if (!isValuesFile(src, f) && t.contains(AAPT_NS)) {
        inlined += extractInlineResources(t, out, label);
        continue;
      }
      // Unchanged files are copied byte for byte rather than re-encoded.
      if (t.equals(orig)) Files.copy(f, out);
      else Files.writeString(out, t);
    }
    if (inlined > 0) System.out.println("[android] " + label + ": " + inlined + " inline aapt:attr resources extracted");
  }

  /**
   * True only for files exactly one level inside values or a values-qualifier folder; e.g.
   * values-v21/styles.xml is true, layout/main.xml and values/a/b.xml are false.
   */
  static boolean isValuesFile(Path resRoot, Path f) {
    Path rel = resRoot.relativize(f);
    return rel.getNameCount() == 2 && (rel.getName(0).toString().equals("values")
        || rel.getName(0).toString().startsWith("values-"));
  }

  /**
   * aapt2 inline resources: {@code <aapt:attr name="android:drawable"><vector .../></aapt:attr>}
   * becomes a file of its own, referenced by the attribute. Returns how many were extracted.
   */
  static int extractInlineResources(String xml, Path out, String label) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Needed so collect can match elements by namespace URI and local name.
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    Element root = doc.getDocumentElement();
    // E.g. .../drawable/ic.xml gives base ic, so extracted files become ic__0.xml, ic__1.xml in
    // the same folder.
    String base = out.getFileName().toString().replaceFirst("\\.xml$", "");
    int[] counter = {0};
    List<Element> found = new ArrayList<>();
    // collect stops at each aapt:attr, so nested ones stay inside the extracted child and are
    // found when writeXml recurses; e.g. one inside ic__0 becomes ic__0__0.
    collect(root, found);
    int n = 0;
    for (Element attrEl : found) {
      String attrName = attrEl.getAttribute("name"); // e.g. android:drawable
      Element child = null;
      for (Node c = attrEl.getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c.getNodeType() == Node.ELEMENT_NODE) { child = (Element) c; break; }
      }
      Element parent = (Element) attrEl.getParentNode();
      // The aapt:attr element is removed even when it holds no element child, and then nothing is
      // extracted for it.
      parent.removeChild(attrEl);
      if (child == null) continue;
      String newName = base + "__" + counter[0]++;
      Document sub = f.newDocumentBuilder().newDocument();
      Element subRoot = (Element) sub.importNode(child, true);
      sub.appendChild(subRoot);
      // Gives the standalone file the root's prefix declarations, e.g. xmlns:android, so prefixed
      // attributes still resolve; declarations the child already has are kept.
      copyNamespaceDecls(root, subRoot);
      Path subFile = out.resolveSibling(newName + ".xml");
      n += writeXml(sub, subFile, label); // nested aapt:attr are handled by the recursion
      String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
      String local = attrName.contains(":") ? attrName.substring(attrName.indexOf(':') + 1) : attrName;
      // The prefix is resolved first where the aapt:attr sits, then on the root; setAttributeNS
      // takes the full prefixed name.
      String nsUri = prefix == null ? null : attrEl.lookupNamespaceURI(prefix);
      if (nsUri == null && prefix != null) nsUri = root.lookupNamespaceURI(prefix);
      // Type comes from the folder name without qualifiers; e.g. drawable-v24 gives drawable, and
      // the parent gets android:drawable="@drawable/ic__0".
      String type = out.getParent().getFileName().toString().replaceFirst("-.*", "");
      parent.setAttributeNS(nsUri, attrName, "@" + type + "/" + newName);
      // Counts this resource on top of any nested ones writeXml returned.
      n++;
    }
    removeNamespaceDecl(root, AAPT_NS);
    // No aapt:attr element remains in doc, so writeXml writes the file directly and returns 0.
    writeXml(doc, out, label);
    return n;
  }

  /**
   * Depth-first in document order, without descending into matched aapt:attr elements.
   */
  static void collect(Element e, List<Element> out) {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() != Node.ELEMENT_NODE) continue;
      Element ce = (Element) c;
      if (AAPT_NS.equals(ce.getNamespaceURI()) && "attr".equals(ce.getLocalName())) out.add(ce);
      else collect(ce, out);
    }
  }

  /**
   * Copies only xmlns attributes, and never replaces one the target already declares.
   */
  static void copyNamespaceDecls(Element from, Element to) {
    NamedNodeMap attrs = from.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (XMLNS_NS.equals(a.getNamespaceURI()) && !to.hasAttributeNS(XMLNS_NS, a.getLocalName())) {
        to.setAttributeNS(XMLNS_NS, a.getName(), a.getValue());
      }
    }
  }

  static void removeNamespaceDecl(Element root, String uri) {
    NamedNodeMap attrs = root.getAttributes();
    // Walks backwards because removing an attribute shrinks the live map; matches any prefix bound
    // to the given URI.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if (XMLNS_NS.equals(a.getNamespaceURI()) && uri.equals(a.getValue())) root.removeAttributeNode(a);
    }
  }

  /**
   * Serializes doc; when the text still holds aapt:attr elements it hands the text to
   * extractInlineResources, which writes the same file and returns its count, otherwise writes it
   * and returns 0.
   */
  static int writeXml(Document doc, Path file, String label) throws Exception {
    Transformer tr = TransformerFactory.newInstance().newTransformer();
    tr.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    StringWriter w = new StringWriter();
    tr.transform(new DOMSource(doc), new StreamResult(w));
    String s = w.toString();
    // The text check alone is not enough: a root with a copied xmlns:aapt but no aapt:attr element
    // must be written as is, or the recursion would not end.
    if (s.contains(AAPT_NS) && doc.getDocumentElement().getElementsByTagNameNS(AAPT_NS, "attr").getLength() > 0) {
      return extractInlineResources(s, file, label);
    }
    Files.writeString(file, s);
    return 0;
  }

  // ---------------------------------------------------------------- framework extension

  static final List<String> VALUE_TYPES = Arrays.asList(
      "attr", "id", "style", "string", "dimen", "color", "array", "drawable", "integer", "bool",
      "fraction", "plurals");

  static Path buildFrameworkExtension(String aapt, Path frameworkRes, Path androidAll, Path work) throws Exception {
    Path dir = work.resolve("framework-ext");
    Path apk = work.resolve("framework-ext.apk");
    deleteTree(dir);
    Files.createDirectories(dir.resolve("res/values"));

    // Names the API-29 framework-res.apk has.
    Set<String> have = new HashSet<>();
    Map<String, Integer> typeIds = new HashMap<>();
    // E.g. the dump line "spec resource 0x01020005 android:id/foo:" adds id/foo to have and maps
    // type id to 0x02; dots in names become underscores to match android.R field names.
    Pattern spec = Pattern.compile("spec resource 0x01([0-9a-f]{2})[0-9a-f]{4} android:([a-z]+)/([^:]+):");
    String dump = runCapture(Arrays.asList(aapt, "dump", "resources", frameworkRes.toString()));
    Matcher m = spec.matcher(dump);
    while (m.find()) {
      have.add(m.group(2) + "/" + m.group(3).replace('.', '_'));
      typeIds.put(m.group(2), Integer.parseInt(m.group(1), 16));
    }

    // Public names and ids of the runtime framework (android.R in android-all).
    TreeMap<Integer, String[]> missing = new TreeMap<>();
    int skipped = 0;
    // The platform loader as parent means android.R classes come only from the android-all jar.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
      for (String type : VALUE_TYPES) {
        Class<?> c;
        try {
          // A type with no R class in android-all is skipped.
          c = Class.forName("android.R$" + type, true, cl);
        } catch (ClassNotFoundException e) {
          continue;
        }
        for (Field fld : c.getDeclaredFields()) {
          int mod = fld.getModifiers();
          // Only static int fields are ids, and names framework-res already has are skipped.
          if (!Modifier.isStatic(mod) || fld.getType() != int.class) continue;
          if (have.contains(type + "/" + fld.getName())) continue;
          int id = fld.getInt(null);
          // Flagged, not-yet-final API resources live in other type ids (e.g. 0x01b7xxxx): skip.
          if ((id >>> 24) != 0x01 || !Integer.valueOf((id >>> 16) & 0xff).equals(typeIds.get(type))) {
            skipped++;
            continue;
          }
          // Keyed by id, so the XML lists resources in ascending id order.
          missing.put(id, new String[] {type, fld.getName()});
        }
      }
    }
    StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (Map.Entry<Integer, String[]> e : missing.entrySet()) {
      String type = e.getValue()[0];
      // Style fields use underscores where names have dots; e.g. field Theme_Foo becomes style
      // Theme.Foo.
      String name = type.equals("style") ? e.getValue()[1].replace('_', '.') : e.getValue()[1];
      String def;
      switch (type) {
        case "attr": def = "<attr name=\"" + name + "\"/>"; break; // no format: any value compiles
        case "id": def = "<item type=\"id\" name=\"" + name + "\"/>"; break;
        case "style": def = "<style name=\"" + name + "\"/>"; break;
        case "string": def = "<string name=\"" + name + "\">" + name + "</string>"; break;
        case "dimen": def = "<dimen name=\"" + name + "\">0dp</dimen>"; break;
        case "color": def = "<color name=\"" + name + "\">#ff000000</color>"; break;
        case "array": def = "<array name=\"" + name + "\"/>"; break;
        case "drawable": def = "<drawable name=\"" + name + "\">#00000000</drawable>"; break;
        case "integer": def = "<integer name=\"" + name + "\">0</integer>"; break;
        case "bool": def = "<bool name=\"" + name + "\">false</bool>"; break;
        case "fraction": def = "<fraction name=\"" + name + "\">100%</fraction>"; break;
        case "plurals": def = "<plurals name=\"" + name + "\"><item quantity=\"other\">" + name + "</item></plurals>"; break;
        default: continue;
      }
      x.append("  ").append(def).append('\n');
      // The public tag pins each placeholder to its android-all id, e.g. id="0x01010647".
      x.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getKey()));
    }
    x.append("</resources>\n");
    Files.writeString(dir.resolve("res/values/framework-ext.xml"), x.toString());
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    // -x: package id 0x01, like framework-res itself.
    run(Arrays.asList(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", apk.toString()), "aapt package (framework extension)");
    System.out.println("[android] framework extension: " + missing.size()
        + " public resources of android-all that framework-res.apk (API 29) lacks"
        + (skipped > 0 ? " (" + skipped + " skipped)" : ""));
    return apk;
  }

  // ---------------------------------------------------------------- helpers

  interface Repl { String apply(Matcher m); }

  /**
   * Like Matcher.replaceAll with a function, but the result is quoted, so a $ or backslash in a
   * macro value is inserted literally.
   */
  static String replaceAll(Pattern p, String s, Repl r) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(r.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }

  static String manifestPackage(String manifestXml) {
    // Finds the package attribute of the first manifest tag; the whitespace before package keeps a
    // prefixed name like android:package from matching.
    Matcher m = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(manifestXml);
    if (!m.find()) throw new IllegalStateException("no package attribute in manifest");
    return m.group(1);
  }

  /**
   * aapt writes R.java with long javadoc tables (about 4/5 of its 2.4 MB per package); javac
   * compiles the 53 copies several times faster without them.
   */
  static void stripRComments(Path gen) throws IOException {
    List<Path> rs;
    try (Stream<Path> s = Files.walk(gen)) {
      rs = s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList());
    }
    for (Path r : rs) {
      String t = Files.readString(r);
      // Capacity of a quarter of the input.
      StringBuilder sb = new StringBuilder(t.length() / 4);
      int i = 0, n = t.length();
      while (i < n) {
        // Drops every block comment; an unclosed one drops the rest of the file.
        if (i + 1 < n && t.charAt(i) == '/' && t.charAt(i + 1) == '*') {
          int end = t.indexOf("*/", i + 2);
          i = end < 0 ? n : end + 2;
        } else {
          sb.append(t.charAt(i++));
        }
      }
      // Then removes lines holding only spaces or tabs; e.g. "a\n\n\nb" becomes "a\nb".
      Files.writeString(r, sb.toString().replaceAll("\\n[ \\t]*(?=\\n)", ""));
    }
  }

  /**
   * Rewritten folder path to source folder path, applied by run in insertion order to each output
   * line.
   */
  static final Map<String, String> pathNames = new LinkedHashMap<>();

  // aapt's host build logs each benign "entry count" note of the two-part android package.
  static final Pattern NOISE = Pattern.compile(
      ".*(is beyond type entryCount|ResTable_typeSpec entry count inconsistent).*");

  /**
   * Merges stderr into stdout and reads it all before waitFor; blank and NOISE lines are dropped,
   * and a non-zero exit throws only after the output was printed.
   */
  static void run(List<String> cmd, String what) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    for (String line : out.split("\n")) {
      if (line.isBlank() || NOISE.matcher(line).matches()) continue;
      for (Map.Entry<String, String> e : pathNames.entrySet()) line = line.replace(e.getKey(), e.getValue());
      System.out.println("[" + what + "] " + line);
    }
    if (rc != 0) throw new IllegalStateException(what + " failed with exit code " + rc);
  }

  /**
   * Discards stderr and returns stdout; a non-zero exit throws with the command.
   */
  static String runCapture(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd);
    return out;
  }

  /**
   * Returns an absolute, normalized path, throwing with the missing flag name when the option is
   * absent.
   */
  static Path path(String key) {
    String v = opts.get(key);
    if (v == null) throw new IllegalArgumentException("missing --" + key);
    return Paths.get(v).toAbsolutePath().normalize();
  }

  /**
   * A missing or blank file gives an empty list; entries are split on the platform path separator,
   * blanks skipped.
   */
  static List<Path> readClasspathFile(Path f) throws IOException {
    List<Path> out = new ArrayList<>();
    String s = Files.exists(f) ? Files.readString(f).trim() : "";
    if (s.isEmpty()) return out;
    for (String p : s.split(java.io.File.pathSeparator)) {
      if (!p.isBlank()) out.add(Paths.get(p.trim()).toAbsolutePath().normalize());
    }
    out.sort(null); // deterministic; libraries define disjoint resources
    return out;
  }

  static String fingerprint(List<Path> a, List<Path> b, Path... more) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(("v" + STEP_VERSION + opts.toString()).getBytes(StandardCharsets.UTF_8));
    List<Path> all = new ArrayList<>(a);
    all.addAll(b);
    // With --self, an edit to this tool's source also forces a run.
    if (opts.containsKey("self")) all.add(path("self")); // this tool's source
    for (Path p : more) {
      if (Files.isDirectory(p)) {
        try (Stream<Path> s = Files.walk(p)) {
          s.filter(Files::isRegularFile).sorted().forEach(all::add);
        }
      } else if (Files.exists(p)) {
        all.add(p);
      }
    }
    for (Path p : all) {
      // Hashes path, size and modification time, not content, so touching a file forces a run
      // while a same-size edit with the old time would not.
      md.update((p + "|" + Files.size(p) + "|" + Files.getLastModifiedTime(p).toMillis() + "\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    StringBuilder sb = new StringBuilder();
    // Two hex digits per byte, 64 characters for SHA-256.
    for (byte x : md.digest()) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  static void writeStamp(Path p, String s) throws IOException {
    Files.createDirectories(p.getParent());
    Files.writeString(p, s + "\n");
  }

  /**
   * True when the tree holds no regular file, e.g. a res folder with only empty subfolders.
   */
  static boolean isEmptyTree(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.noneMatch(Files::isRegularFile);
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Deepest paths first, so each folder is already empty when deleted; the walk includes p
      // itself, which goes last.
      for (Path q : s.sorted((x, y) -> y.getNameCount() - x.getNameCount()).collect(Collectors.toList())) {
        Files.delete(q);
      }
    }
  }
}
