/*
 * Patches compiled class files in place so that synthetic view id reads in Kotlin classes point at
 * a feature package's R$id instead of the base one. It first reads every R.java found one
 * directory below the base package in the source root, building a map from layout name to owning
 * feature folder and a set of id names per feature. It then visits each .class file, finds the
 * Kotlin source it came from, picks a feature from that source's synthetic imports and rewrites
 * the matching GETSTATIC owners. It prints the total number of rewritten reads at the end.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import org.objectweb.asm.*;

/**
 * kotlin-android-extensions takes one application package: a synthetic view property always reads
 * BASE.R.id.NAME (GETSTATIC, never inlined). For a class whose source imports
 * kotlinx.android.synthetic.main.LAYOUT.* where LAYOUT belongs to a feature package (its committed
 * BASE/FEATURE/R.java lists it), rewrite those reads to BASE.FEATURE.R.id.NAME.
 * usage: java -cp asm.jar tools/FeatureSynthetics.java classesDir srcRoot basePackage
 */
public class FeatureSynthetics {
    public static void main(String[] a) throws Exception {
        Path classes = Paths.get(a[0]), src = Paths.get(a[1]);
        // Returns without output or changes when the classes directory does not exist.
        if (!Files.isDirectory(classes)) return;
        String base = a[2].replace('.', '/');
        Path baseDir = src.resolve(base);
        Map<String, String> layoutOwner = new HashMap<>();          // layout -> feature
        Map<String, Set<String>> featureIds = new HashMap<>();      // feature -> id names
        // Files.list is not recursive, so only BASE/FEATURE/R.java is found and BASE/a/b/R.java is
        // not; if two features list the same layout, whichever is listed later wins in
        // layoutOwner.
        try (Stream<Path> s = Files.list(baseDir)) {
            for (Path d : s.filter(Files::isDirectory).collect(Collectors.toList())) {
                Path r = d.resolve("R.java");
                if (!Files.exists(r)) continue;
                String f = d.getFileName().toString();
                Map<String, Set<String>> byType = names(r);
                byType.getOrDefault("layout", Set.of()).forEach(l -> layoutOwner.put(l, f));
                featureIds.put(f, byType.getOrDefault("id", Set.of()));
            }
        }
        Pattern imp = Pattern.compile("import\\s+kotlinx\\.android\\.synthetic\\.main\\.(\\w+)");
        int[] count = {0};
        List<Path> files;
        try (Stream<Path> s = Files.walk(classes)) { files = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList()); }
        for (Path cf : files) {
            byte[] bytes = Files.readAllBytes(cf);
            ClassReader cr = new ClassReader(bytes);
            String[] sourceFile = {null};
            // This first pass skips code and only captures the SourceFile attribute; classes
            // without it, or with a non-.kt source, are left untouched.
            cr.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public void visitSource(String source, String debug) { sourceFile[0] = source; }
            }, ClassReader.SKIP_CODE);
            if (sourceFile[0] == null || !sourceFile[0].endsWith(".kt")) continue;
            // The source path is the class's package directory plus its SourceFile name, so
            // com/x/MainActivity with MainActivity.kt resolves to srcRoot/com/x/MainActivity.kt; a
            // Kotlin file stored outside its package directory is skipped by the existence check.
            String pkgDir = cr.getClassName().contains("/") ? cr.getClassName().substring(0, cr.getClassName().lastIndexOf('/')) : "";
            Path source = src.resolve(pkgDir).resolve(sourceFile[0]);
            if (!Files.exists(source)) continue;
            Matcher m = imp.matcher(Files.readString(source));
            String feature = null;
            while (m.find()) if (layoutOwner.containsKey(m.group(1))) feature = layoutOwner.get(m.group(1));
            if (feature == null) continue;
            // R$id is the binary name of the nested class R.id, which is how GETSTATIC names its
            // owner.
            String from = base + "/R$id", to = base + "/" + feature + "/R$id";
            Set<String> ids = featureIds.get(feature);
            // Flags 0 copy max stack and frames as read; only the owner string of a GETSTATIC
            // changes, so its descriptor and stack effect stay the same.
            ClassWriter cw = new ClassWriter(0);
            cr.accept(new ClassVisitor(Opcodes.ASM9, cw) {
                @Override public MethodVisitor visitMethod(int acc, String n, String d, String sig, String[] ex) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(acc, n, d, sig, ex)) {
                        @Override public void visitFieldInsn(int op, String owner, String name, String desc) {
                            // Only ids the chosen feature's R.java declares move; any other base
                            // id read stays on BASE/R$id, and count grows once per rewritten
                            // instruction.
                            if (op == Opcodes.GETSTATIC && owner.equals(from) && ids.contains(name)) { owner = to; count[0]++; }
                            super.visitFieldInsn(op, owner, name, desc);
                        }
                    };
                }
            }, 0);
            // Every qualifying class is rewritten even when nothing changed; on a second run the
            // moved reads no longer have owner from, so they are not moved again.
            Files.write(cf, cw.toByteArray());
        }
        System.out.println("[FeatureSynthetics] " + count[0] + " synthetic id reads moved to feature R classes");
    }

    /**
     * Parses R.java line by line: a line matching "class NAME {" sets the current type and later
     * "int NAME =" or "int NAME;" lines are added under it, e.g. "public static final class id {"
     * then "public static final int title = ..." gives {id=[title]}. Closing braces are not
     * tracked, and "int[]" arrays never match because "int" must be followed by whitespace.
     */
    static Map<String, Set<String>> names(Path rJava) throws IOException {
        Map<String, Set<String>> m = new HashMap<>();
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{"), fld = Pattern.compile("int\\s+(\\w+)\\s*[=;]");
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = fld.matcher(line);
            if (type != null && f.find()) m.computeIfAbsent(type, k -> new HashSet<>()).add(f.group(1));
        }
        return m;
    }
}
